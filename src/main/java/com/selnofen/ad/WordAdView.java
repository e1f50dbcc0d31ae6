/*
 * Shows a web page ad in a transparent WebView with no load timeout and no show reporting. loadAd
 * only loads the URL, and a page error hides the view and reports onAdClose to the listener. Setup
 * runs from both constructors after PageAdView has created webView.
 */
package com.selnofen.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import unnamed.AdInfo;
import unnamed.Logger;

public class WordAdView extends PageAdView {
    public static final String wordAdTag = WordAdView.class.getName();

    @SuppressWarnings("deprecation")
    private void initWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API 11, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.info(wordAdTag, "[onLoadResource] url:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info(wordAdTag, "[onPageFinished] url:" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info(wordAdTag, "[onPageStarted] url:" + url);
                // onPageStarted runs for each new main-frame load, so pageUrl follows the page as
                // it navigates.
                webView.pageUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info(wordAdTag, "[onReceivedError] errorCode:" + errorCode +
                        " description:" + description + " failingUrl:" + failingUrl);
                // An error reports onAdClose rather than onAdFailedToLoad, directly in the
                // callback with no handler post. Each error received calls it again, since nothing
                // records that it already did.
                setVisibility(GONE);
                Logger.info(wordAdTag, "setVisibility(View.GONE) 1");

                if (adListener != null) {
                    adListener.onAdClose();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info(wordAdTag, "[shouldOverrideUrlLoading] url:" + url);
                // Returning false lets the WebView load navigated URLs itself.
                return false;
            }
        });

        webView.addJavascriptInterface(new Object() {
        }, "dopoolAdInterface");

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(webView, layoutParams);
    }

    public WordAdView(Context context) {
        super(context);

        // Runs after super() because webView is created by PageAdView's constructor.
        initWebView();
    }

    public WordAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initWebView();
    }

    /**
     * Unlike LoadingAdView.loadAd, this arms no timer and does not keep adInfo; only its url is
     * used.
     */
    public final void loadAd(AdInfo adInfo) {
        webView.loadUrl(adInfo.url);
    }
}
