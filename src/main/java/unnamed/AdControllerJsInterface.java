package unnamed;

import android.webkit.JavascriptInterface;

/**
 * 广告控制页回调的接口(ADJsClientController).
 */
public interface AdControllerJsInterface {
    @JavascriptInterface
    public void showAds(String id, String json);

    @JavascriptInterface
    public boolean isAppInstalled(String packageName);
}
