package unnamed;

import android.webkit.JavascriptInterface;

/**
 * 开屏广告控制页回调的接口(ADJsClientController).
 */
public interface StartingAdJsInterface {
    @JavascriptInterface
    public void showAds(String id, String json);
}
