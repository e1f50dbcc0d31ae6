package unnamed;

import android.webkit.JavascriptInterface;

/**
 * 广告页面的手机信息接口(HuDongJSInterface).
 */
public interface PhoneInfoJsInterface {
    @JavascriptInterface
    public String getPhoneInfo();
}
