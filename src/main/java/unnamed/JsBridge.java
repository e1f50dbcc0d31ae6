package unnamed;

import android.webkit.JavascriptInterface;

/**
 * Interface exposed to JavaScript.
 */
public interface JsBridge {
    /**
     * On API 17 and later, WebView only exposes methods with this annotation to JavaScript.
     */
    @JavascriptInterface
    public void postMessage(String type, String json);
}
