/*
 * Hosts the player page's ads in a RelativeLayout: it asks a PageAdManager for a fullscreen slot
 * and reacts to the ad map it gets back with an image loading ad, a pre-roll video ad or a banner.
 * Call setPlayerInfo first, because createPageAdManager, prepareBanner and the report task all
 * read its channel and source ids. For a video ad, the URL goes to the AdEventListener, a timeout
 * starts and the file is downloaded; showOverlay later adds the clickable overlay and reports
 * exposure and clicks on a background AsyncTask. Each path that ends the ad calls dismissAd, which
 * only forwards to the DismissListener.
 */
package com.selnofen.media;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.selnofen.ad.BannerAdView;
import com.selnofen.ad.LoadingAdView;

import java.util.HashMap;

import unnamed.AdConfig;
import unnamed.AdInfo;
import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.AdVideoDownloader;
import unnamed.ChannelInfo;
import unnamed.IdGenerator;
import unnamed.PageAdManager;
import unnamed.StatsReporter;
import unnamed.VideoAdInfo;

/**
 * 播放页面广告类
 */
class ThinkoPlayerAdView extends RelativeLayout {

    /*广告调试开关*/
    static final boolean debug = AdConfig.debugMode;

    /*上下文*/
    Context context;
    /*广告管理器*/
    PageAdManager pageAdManager;
    /*进入动画广告*/
    LoadingAdView loadingAdView;
    /*网页*/
    HorizontalWebpage webpage;
    /*横幅广告*/
    BannerAdView bannerAdView;
    /*广告视频*/
    VideoAdInfo adInfo;
    /*视频广告覆盖层*/
    private VideoAdOverlayView overlayView;

    /**
     * Created in the constructor with the constructing thread's Looper; it only ever runs
     * timeoutRunnable, which removeOverlay and destroyPageAdManager cancel.
     */
    Handler handler;
    /*渠道信息*/
    private ChannelInfo playerInfo;

    /**
     * Sole receiver of dismissAd; while it is null, every dismissal path in this view does
     * nothing.
     */
    private DismissListener dismissListener;
    /**
     * May be null; it is checked before each use, in the video branch and in the overlay's
     * web-page click.
     */
    AdEventListener adListener;
    /**
     * Notified on every openWebpage call, including calls that reuse an already open page.
     */
    WebpageListener webpageListener;

    /*广告超时时间*/
    private static final long OWN_TIMEOUT_MILLIS = 6000L;

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * onVideoAdUrl fires once per pre-video response with a non-empty URL, before the timeout and
     * download start; onAdClicked fires only for overlay clicks that open a web page.
     */
    public interface AdEventListener {
        void onVideoAdUrl(String videoAdUrl);

        void onAdClicked();
    }

    public interface WebpageListener {
        void onOpen();
    }

    public ThinkoPlayerAdView(Context context) {
        this(context, null);
    }

    public ThinkoPlayerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ThinkoPlayerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        handler = new Handler();
    }

    /**
     * 创建广告控制器
     */
    public final void createPageAdManager() {
        if (debug) Log.e("ThinkoPlayerAdView", "[createPageAdManager]");

        pageAdManager = new PageAdManager(context);

        // playerInfo must already be set through setPlayerInfo; if it is null, reading channelId
        // here throws a NullPointerException.
        AdRequest adRequest = new AdRequest();
        adRequest.pageName = "ActivePlayerViewController";
        adRequest.channelId = String.valueOf(playerInfo.channelId);
        adRequest.sourceId = String.valueOf(playerInfo.sourceId);
        adRequest.positions.add("fullscreen");

        pageAdManager.start();

        pageAdManager.addPageRequest(adRequest);

        pageAdManager.setListener(new PageAdManager.Listener() {
            @Override
            public void onReceiveData(HashMap<String, AdInfo> dataSet) {
                // Only one branch runs per callback: an image loading ad takes precedence over a
                // pre-video ad, which takes precedence over a banner, so a map holding several
                // keys handles only the first match.
                if (dataSet.containsKey("ad_type_pre_image")) {
                    AdInfo loadingAd = dataSet.get("ad_type_pre_image");
                    if (debug) Log.e("ThinkoPlayerAdView", "[onReceiveData] AD_TYPE_LOADING " + loadingAd.type);
                    // The key alone is not enough; if the type field does not equal TYPE_PRE_IMAGE
                    // the data is ignored without dismissing.
                    if (loadingAd.type.equals(AdInfo.TYPE_PRE_IMAGE)) {
                        addLoadingAd(loadingAd);
                    }
                } else if (dataSet.containsKey("ad_type_pre_video")) {
                    // Stored in the field before the type check so showOverlay and the overlay
                    // click handler can read it later; the cast relies on the manager placing a
                    // VideoAdInfo under this key.
                    adInfo = (VideoAdInfo) dataSet.get("ad_type_pre_video");
                    if (debug) Log.e("ThinkoPlayerAdView", "[onReceiveData] AD_TYPE_VIDEO " + adInfo.type);
                    // A mismatched type returns without dismissing or starting the timeout, yet
                    // adInfo keeps the received object.
                    if (!AdInfo.TYPE_PRE_VIDEO.equals(adInfo.type)) {
                        return;
                    }

                    if (debug) Log.e("ThinkoPlayerAdView", "[handleOwnPreVideoAd]");
                    // An empty or null URL ends the ad at once, before the listener, timeout or
                    // download run.
                    if (TextUtils.isEmpty(adInfo.videoUrl)) {
                        dismissAd();
                        return;
                    }
                    if (adListener != null) {
                        adListener.onVideoAdUrl(adInfo.videoUrl);
                    }

                    //获取广告加载时间
                    long elapsedTime = 0;
                    if (null != pageAdManager) {
                        elapsedTime = pageAdManager.getElapsedTime();
                        if (debug) Log.i("ThinkoPlayerAdView", "[handleOwnPreVideoAd] elapsedTime:" + elapsedTime);
                    }
                    handler.removeCallbacks(timeoutRunnable);
                    // The 6000 ms budget counts from the request, so time already spent is
                    // subtracted: with 1500 ms elapsed the timeout fires after 4500 ms, and past
                    // 6000 ms the negative delay makes it run as soon as the handler gets to it.
                    // Removing first keeps repeat responses from stacking runnables.
                    handler.postDelayed(timeoutRunnable, OWN_TIMEOUT_MILLIS - elapsedTime);

                    // With no content disposition or MIME type given, the name is derived from the
                    // URL alone.
                    String videoName = URLUtil.guessFileName(adInfo.videoUrl, null, null);
                    if (debug) Log.i("ThinkoPlayerAdView", "video ad file name:" + videoName);
                    if (debug) Log.i("ThinkoPlayerAdView", "video ad url:" + adInfo.videoUrl);

                    // No result of the download is checked here.
                    AdVideoDownloader downloader = new AdVideoDownloader(adInfo.videoUrl, videoName);
                    downloader.download();
                } else if (dataSet.containsKey("ad_type_banner")){
                    AdInfo adData = dataSet.get("ad_type_banner");
                    if (debug) Log.e("ThinkoPlayerAdView", "[onReceiveData] AD_TYPE_BANNER " + adData.type);
                    if (AdInfo.TYPE_BANNER.equals(adData.type)) {
                        if (debug) Log.e("ThinkoPlayerAdView", "[handleBannerAd]");
                        // The banner view is built, registered and added only once; later banner
                        // responses reuse it and only call loadAd again.
                        if (bannerAdView == null) {
                            bannerAdView = new BannerAdView(context);
                            bannerAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdShow() {
                                    // The null checks matter because destroyPageAdManager clears
                                    // bannerAdView while the view may still deliver callbacks.
                                    if (bannerAdView != null) {
                                        bannerAdView.setVisibility(VISIBLE);
                                    }
                                }

                                @Override
                                public void onAdClose() {
                                    if (bannerAdView != null) {
                                        bannerAdView.setVisibility(GONE);
                                    }
                                }

                                @Override
                                public void onDownloadApp(String url, String packageName) {
                                    // A new CustomWebView is created per request but never added
                                    // to the layout; it only loads the URL, with auto-install on
                                    // here and off in the forced variant, and packageName as the
                                    // file name.
                                    CustomWebView downloadWebView = new CustomWebView(context);
                                    if (!TextUtils.isEmpty(url)) {
                                        downloadWebView.setAutoInstall(true);
                                        downloadWebView.setFileNameOverride(packageName);
                                        downloadWebView.loadUrl(url);
                                    }
                                }

                                @Override
                                public void onForcedDownloadApp(String url, String packageName) {
                                    CustomWebView downloadWebView = new CustomWebView(context);
                                    if (!TextUtils.isEmpty(url)) {
                                        downloadWebView.setAutoInstall(false);
                                        downloadWebView.setFileNameOverride(packageName);
                                        downloadWebView.loadUrl(url);
                                    }
                                }

                                @Override
                                public void onOpenNewTablet(String title, String url) {
                                    // The callback supplies title first, while openWebpage takes
                                    // the URL first, hence the swapped order.
                                    openWebpage(url, title);
                                }
                            });

                            if (pageAdManager != null) {
                                pageAdManager.registerView(bannerAdView);
                            }

                            DisplayMetrics metrics = new DisplayMetrics();
                            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getMetrics(metrics);
                            int h = metrics.heightPixels;

                            // Both sizes come from screen height with integer division: at
                            // heightPixels 1080 the banner is 810 by 135 pixels, a 6:1 ratio.
                            int height = h / 8;
                            int width = h * 6 / 8;

                            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(width, height);
                            bannerParams.addRule(ALIGN_PARENT_LEFT, TRUE);
                            bannerParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
                            // 20 dp left and 60 dp bottom margins are converted to pixels so the
                            // gap stays the same across screen densities.
                            bannerParams.setMargins(IdGenerator.dpToPx(context, 20.0F), 0, 0, IdGenerator.dpToPx(context, 60.0F));
                            addView(bannerAdView, bannerParams);
                        }
                        // The banner stays hidden after each load until its listener reports
                        // onAdShow.
                        bannerAdView.loadAd(adData);
                        bannerAdView.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void onFailedToReceiveData() {
                if (debug) Log.e("ThinkoPlayerAdView", "[onReceiveData] onFailedToReceiveData ");
                // A failed request ends the ad the same way as the empty-URL case.
                dismissAd();
            }
        });
    }

    /**
     * Only the first call creates and adds the page; while one is open, later calls keep it and
     * ignore the new URL and title.
     */
    private void openWebpage(String url, String title) {
        if (webpage == null) {
            webpage = new HorizontalWebpage(context);
            webpage.loadPage(url, title);
            webpage.setOnCloseClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the field lets the next openWebpage build a fresh page; closing the
                    // page also ends the whole ad.
                    if (webpage != null) {
                        removeView(webpage);
                        webpage = null;
                    }
                    dismissAd();
                }
            });

            addView(webpage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        if (webpageListener != null) {
            webpageListener.onOpen();
        }

    }

    /**
     * 销毁广告控制器
     */
    public final void destroyPageAdManager() {
        if (debug) Log.e("ThinkoPlayerAdView", "[destroyPageAdManager]");
        // The timeout is cancelled even when no manager exists. Child views are not removed; only
        // references are cleared, so the null checks in banner and loading callbacks stop them
        // touching those views. webpage and overlayView are left as they are.
        handler.removeCallbacks(timeoutRunnable);
        if (pageAdManager != null) {
            pageAdManager.destroy();
            pageAdManager = null;
            loadingAdView = null;
            bannerAdView = null;
        }
    }

    /**
     * 添加进入动画
     */
    private void addLoadingAd(AdInfo loadingAd) {
        // Does nothing once destroyPageAdManager has cleared the manager.
        if (pageAdManager != null) {
            if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd]");

            loadingAdView = new LoadingAdView(context);
            // Kept hidden until the ad reports onAdShow.
            loadingAdView.setVisibility(GONE);
            loadingAdView.setAdListener(new AdListener() {
                @Override
                public void onAdShow() {
                    if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd] onAdShown");
                    if (loadingAdView != null) {
                        loadingAdView.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAdClose() {
                    if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd] onAdHidden");
                    if (loadingAdView != null) {
                        loadingAdView.setVisibility(GONE);
                    }
                    // Closing ends the ad only when no web page is open, so a page opened from
                    // this ad keeps the view until its own close button dismisses.
                    if (webpage == null) {
                        dismissAd();
                    }
                }

                @Override
                public void onAdFailedToLoad() {
                    // A load failure ends the ad session directly.
                    dismissAd();
                }

                @Override
                public void onDownloadApp(String url, String packageName) {
                    if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd] onDownloadApp");
                    // The loading ad is hidden, the download is started, and the ad session ends
                    // right after.
                    if (loadingAdView != null) {
                        loadingAdView.setVisibility(GONE);
                    }
                    CustomWebView downloadWebView = new CustomWebView(context);
                    if (!TextUtils.isEmpty(url)) {
                        downloadWebView.setAutoInstall(true);
                        downloadWebView.setFileNameOverride(packageName);
                        downloadWebView.loadUrl(url);
                    }

                    dismissAd();
                }

                @Override
                public void onForcedDownloadApp(String url, String packageName) {
                    if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd] onForceDownloadApp");
                    if (loadingAdView != null) {
                        loadingAdView.setVisibility(GONE);
                    }
                    CustomWebView downloadWebView = new CustomWebView(context);
                    if (!TextUtils.isEmpty(url)) {
                        downloadWebView.setAutoInstall(false);
                        downloadWebView.setFileNameOverride(packageName);
                        downloadWebView.loadUrl(url);
                    }

                    dismissAd();
                }

                @Override
                public void onOpenNewTablet(String title, String url) {
                    if (debug) Log.e("ThinkoPlayerAdView", "[addLoadingAd] onOpenWebpage");
                    openWebpage(url, title);
                }

                // Back from the loading ad finishes the host Activity; the cast requires this
                // view's context to be an Activity.
                @Override
                public void onAdBack() {
                    ((Activity) context).finish();
                }
            });

            pageAdManager.registerView(loadingAdView);

            loadingAdView.loadAd(loadingAd);

            // Added without LayoutParams, so RelativeLayout gives it wrap-content defaults.
            addView(loadingAdView);
        }
    }

    /**
     * Must run before createPageAdManager, prepareBanner and any report, since each reads
     * playerInfo.
     */
    public final void setPlayerInfo(ChannelInfo playerInfo) {
        this.playerInfo = playerInfo;
    }

    /**
     * Banner requests carry no page name and are dropped when no manager exists; playerInfo is
     * still read before that check, so it must be set.
     */
    public final void prepareBanner() {
        if (debug) Log.e("ThinkoPlayerAdView", "[preparedBanner]");
        AdRequest adRequest = new AdRequest();
        adRequest.channelId = String.valueOf(playerInfo.channelId);
        adRequest.sourceId = String.valueOf(playerInfo.sourceId);
        adRequest.positions.add("banner");

        if (pageAdManager != null) {
            pageAdManager.addBannerRequest(adRequest);
        }
    }

    /**
     * Restarts the overlay's timer; a no-op until showOverlay has built an overlay.
     */
    public final void refreshOverlay() {
        if (overlayView != null) {
            overlayView.startTimer();
        }
    }

    /**
     * The overlay is built only on the first call, with adInfo as it is at that moment, but each
     * call reports an exposure. adInfo must already be set by a pre-video response, because
     * reportId is read on every call.
     */
    public final void showOverlay() {
        if (overlayView == null) {
            overlayView = new VideoAdOverlayView(context);
            overlayView.setAdInfo(adInfo);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(overlayView, params);

            overlayView.setClickListener(new OnClickListener() {
                @Override
                public void onClick (View v){
                    // Overlay controls are told apart by Integer tags; untagged views are ignored.
                    if (v.getTag() == null) return;
                    switch ((Integer) v.getTag()) {
                        case VideoAdOverlayView.ON_CLICK_CLOSE:
                            ((Activity) context).finish();
                            break;
                        case VideoAdOverlayView.ON_CLICK_SKIP:
                            if (debug) Log.e("ThinkoPlayerAdView", "jump 点击跳过");
                            dismissAd();
                            break;
                        case VideoAdOverlayView.ON_CLICK_DETAILS:
                        case VideoAdOverlayView.ON_CLICK_FULLSCREEN:
                            // Without a clickUrl the click does nothing and is not reported. A
                            // positive clickMode downloads the URL with auto-install and the
                            // referer as the file name; otherwise the overlay timer stops, the URL
                            // opens in the web page and adListener hears of the click. Both paths
                            // report adclick.
                            if (!TextUtils.isEmpty(adInfo.clickUrl)) {
                                if (adInfo.clickMode > 0) {
                                    CustomWebView downloadWebView = new CustomWebView(context);
                                    if (!TextUtils.isEmpty(adInfo.clickUrl)) {
                                        downloadWebView.setAutoInstall(true);
                                        downloadWebView.setFileNameOverride(adInfo.referer);
                                        downloadWebView.loadUrl(adInfo.clickUrl);
                                    }
                                } else {
                                    overlayView.cancelTimer();
                                    openWebpage(adInfo.clickUrl, null);
                                    if (adListener != null) {
                                        adListener.onAdClicked();
                                    }
                                }
                                reportAdEvent("adclick", adInfo.reportId);
                            }
                            break;
                    }
                }
            });
        }
        reportAdEvent("adexposure", adInfo.reportId);
    }

    public final void removeOverlay() {
        // Also cancels the pending timeout; after removal a later showOverlay builds a new
        // overlay.
        handler.removeCallbacks(timeoutRunnable);
        if (overlayView != null) {
            overlayView.cancelTimer();
            removeView(overlayView);
            overlayView = null;
        }
    }

    /*广告超时，通知广告结束*/
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Once an overlay is showing, the timeout does nothing and the overlay's controls
            // decide when the ad ends.
            if (overlayView == null) {
                dismissAd();
            }
        }
    };

    /**
     * Removes no views itself; the DismissListener, read at call time, decides what dismissal
     * means.
     */
    final void dismissAd() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * 广告上报任务
     */
    final class AdReportTask extends AsyncTask<String, Void, Void> {
        /**
         * params[0] is the event name and params[1] the report id; it runs on a worker thread and
         * reads playerInfo and context from there.
         */
        @Override
        protected Void doInBackground(String... params) {
            //向服务器上报事件统计
            StatsReporter.reportStats(params[0], AdConfig.adApiUrl, String.valueOf(playerInfo.channelId), null, params[1], context);

            return null;
        }
    }

    /**
     * 广告上报函数
     */
    private void reportAdEvent(String event, String reportId) {
        AdReportTask task = new AdReportTask();
        String [] params = new String[2];
        params[0] = event;
        params[1] = reportId;
        // From Honeycomb on, plain execute runs tasks one after another on a single thread, so the
        // thread pool executor is chosen to let reports run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * May be set before or after createPageAdManager, because dismissAd reads the field only when
     * called.
     */
    public final void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public final void setAdListener(AdEventListener listener) {
        adListener = listener;
    }

    public final void setWebpageListener(WebpageListener listener) {
        webpageListener = listener;
    }
}
