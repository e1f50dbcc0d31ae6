/*
 * Shows a web page ad in a transparent WebView and turns the page's JavaScript calls into
 * AdListener events. loadAd starts the page load and arms a one-second failure timer. The page
 * signals readiness through show() on the bridge object, while a page error or the timer signals
 * failure. markShowing and markFailed share mIsShowing and mIsTimeout under the object lock, so a
 * load reports at most one of onAdShow or onAdFailedToLoad, whichever side claims the state first.
 * Bridge calls and errors are posted to the inherited handler, so listener callbacks run on that
 * handler's thread.
 */
package com.selnofen.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import unnamed.AdInfo;
import unnamed.Logger;

public class LoadingAdView extends PageAdView {
    public static final String loadingAdTag = LoadingAdView.class.getName();

    /**
     * Set once a failure has been reported or the timer has fired, even if nothing was reported;
     * nothing here resets it.
     */
    private boolean mIsTimeout;
    /**
     * Set when the page calls show(), and written only inside markShowing.
     */
    private boolean mIsShowing;

    /**
     * Kept from loadAd so that show() can read showDuration.
     */
    private AdInfo adData;

    public LoadingAdView(Context context) {
        super(context);

        // Runs after super() because PageAdView's constructor is what creates webView and handler.
        initWebView();
    }

    public LoadingAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initWebView();
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API 11, hence the version guard around it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.info(loadingAdTag, "[onLoadResource] url:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info(loadingAdTag, "[onPageFinished] url:" + url + " mIsTimeout:" + mIsTimeout);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.info(loadingAdTag, "[onPageStarted] url:" + url);
                // onPageStarted runs for each new main-frame load, so pageUrl follows the page as
                // it navigates.
                webView.pageUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info(loadingAdTag, "[onReceivedError] errorCode:" + errorCode +
                        " description:" + description + " failingUrl:" + failingUrl);

                // Posted so that markFailed and the listener run on the handler's thread. An error
                // that arrives after show() or after the timer reports nothing, because markFailed
                // returns false by then.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (markFailed() && adListener != null) {
                            adListener.onAdFailedToLoad();
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info(loadingAdTag, "[shouldOverrideUrlLoading] url:" + url);
                // Returning false lets the WebView load every navigated URL itself instead of
                // passing it to another app.
                return false;
            }
        });

        // The page reaches this object under the name passed below. Its methods run on the
        // WebView's bridge thread, so each one posts its listener call to the handler.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openNewTablet(final String name, final String url, final int type) {
                Logger.info(loadingAdTag, "[openNewTablet] name:" + name + " url:" + url +" type:" + type);
                // A request is dropped while no listener is set or while webView.isAdPage() is
                // false; the same gate guards the methods below.
                if (adListener != null && webView.isAdPage()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adListener.onOpenNewTablet(name, url);
                        }
                    });
                }
            }

            @JavascriptInterface
            public void dowloadApp(final String url, final String name) {
                Logger.info(loadingAdTag, "[dowloadApp] name:" + name + " url:" + url);
                if (adListener != null && webView.isAdPage()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adListener.onDownloadApp(url, name);
                        }
                    });
                }
            }

            @JavascriptInterface
            public void ForcedDowloadApp(final String url, final String name) {
                Logger.info(loadingAdTag, "[ForcedDowloadApp] name:" + name + "url:" + url);
                if (adListener != null && webView.isAdPage()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adListener.onForcedDownloadApp(url, name);
                        }
                    });
                }
            }

            @JavascriptInterface
            public String getHdtData() {
                return null;
            }

            @JavascriptInterface
            public void show() {
                Logger.info(loadingAdTag, "[show] mIsTimeout:" + mIsTimeout);
                if (!webView.isAdPage()) {
                    return;
                }

                // markShowing runs even when no listener is set, so a later timer or error still
                // finds the ad shown and stays silent. If the timer already fired, it returns
                // false, and neither onAdShow nor the auto-close is scheduled.
                if (markShowing() && adListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adListener.onAdShow();
                        }
                    });
                    int delay = 0;

                    // showDuration picks the auto-close delay in seconds. -1 schedules no close, 0
                    // gives 10 s (10000 ms), and a positive value is used as is (5 gives 5000 ms).
                    // Any other negative value leaves delay at 0, so the close is posted at once.
                    if (adData.showDuration != -1) {
                        if (adData.showDuration == 0) {
                            delay = 10;
                        } else if (adData.showDuration > 0) {
                            delay = adData.showDuration;
                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // isShown() is false once this view or an ancestor is hidden or
                                // detached, so no close is reported for a view that is no longer
                                // visible.
                                if (isShown() && adListener != null) {
                                    adListener.onAdClose();
                                }
                            }
                        }, delay * 1000);
                    }
                }
            }

            @JavascriptInterface
            public void hide() {
                Logger.info(loadingAdTag, "[hide]");
                if (!webView.isAdPage()) {
                    return;
                }
                // Unlike show(), hide() does not consult the mark flags; it reports onAdClose
                // whenever the view is still shown.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isShown() && adListener != null) {
                            adListener.onAdClose();
                        }
                    }
                });
            }

            @JavascriptInterface
            public void back() {
                Logger.info(loadingAdTag, "[back]");
                if (!webView.isAdPage()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) {
                            adListener.onAdBack();
                        }
                    }
                });
            }
        }, "dopoolAdInterface");

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(webView, layoutParams);
    }

    /**
     * Nothing here resets mIsShowing or mIsTimeout, so their values from an earlier load on the
     * same view carry over into this one.
     */
    public final void loadAd(AdInfo adData) {
        // Report a failure if the page has not called show() within a second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (markFailed() && adListener != null) {
                    adListener.onAdFailedToLoad();
                }
            }
        }, 1000);

        webView.loadUrl(adData.url);

        this.adData = adData;
    }

    /**
     * The page called show() (on the bridge thread): answers whether it is still in time, i.e. no failure was reported.
     */
    private synchronized boolean markShowing() {
        mIsShowing = true;
        return !mIsTimeout;
    }

    /**
     * A page error or the timeout ends the load: answers whether its failure is to be reported, i.e. the page has not
     * shown the ad and no failure was reported yet.
     */
    private synchronized boolean markFailed() {
        // Example: if show() comes first, mIsShowing is true and report is false. If the timer
        // comes first, report is true, and later errors find mIsTimeout set and return false.
        boolean report = !mIsShowing && !mIsTimeout;
        mIsTimeout = true;
        return report;
    }
}
