package unnamed;

/**
 * 广告状态监听器: 子类只覆盖关心的事件.
 */
public abstract class AdListener {

    public void onAdShow() {
    }

    public void onAdClose() {
    }

    public void onAdFailedToLoad() {
    }

    public void onAdBack() {
    }

    public void onOpenNewTablet(String name, String url) {
    }

    public void onDownloadApp(String url, String name) {
    }

    public void onForcedDownloadApp(String url, String name) {
    }
}
