package unnamed;

import android.webkit.JavascriptInterface;

/**
 * 广告页面的基础接口(BaseAdInterface): 手机信息和数据缓存.
 */
public interface BaseJsInterface {
    @JavascriptInterface
    public String getPhoneInfo();

    @JavascriptInterface
    public void setDataCache(String key, String json);

    @JavascriptInterface
    public String getDataCache(String key);

    @JavascriptInterface
    public boolean removeDataCache(String key);
}
