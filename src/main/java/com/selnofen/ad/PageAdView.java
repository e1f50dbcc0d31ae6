package com.selnofen.ad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import unnamed.AdListener;

@SuppressWarnings("unused")
public abstract class PageAdView extends RelativeLayout {
    protected Context context;
    protected Handler handler;

    protected AdWebView webView;
    protected AdListener adListener;

    protected String pageName = "";

    public PageAdView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Called by layout.
     */
    public PageAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Bound to the constructing thread's looper, so the view must be built on a thread with a
        // Looper, normally the main thread.
        handler = new Handler();

        webView = new AdWebView(context);
    }

    /**
     * Drop the pending timeout and close tasks and clean up resources held by AdWebView.
     */
    public final void destroyAd() {
        // Cleared first so that no pending timeout or close runnable runs against the destroyed
        // WebView.
        handler.removeCallbacksAndMessages(null);
        removeView(webView);
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();
        webView = null;
    }

    /**
     * Set ad state listener.
     * @param adListener instance of AdListener
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
