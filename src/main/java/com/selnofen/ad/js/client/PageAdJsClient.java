/*
 * Ad client for in-page ads that adds ADJsClientController on top of the base bridge. Its showAds
 * turns the script's JSON array of ads into a map keyed by ad slot and hands that map to the
 * listener, and its isAppInstalled reports whether a package exists on the device.
 * loadWithListener stores a one-shot page-finish callback and then loads the ad script through
 * execute. The WebViewClient fires that callback on the next onPageFinished and clears it; its
 * other hooks only log.
 */
package com.selnofen.ad.js.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdControllerJsInterface;
import unnamed.IvaAdInfo;
import unnamed.AdInfo;
import unnamed.VideoAdInfo;
import unnamed.Logger;

public class PageAdJsClient extends BaseAdJsClient {
    protected static final String TAG = PageAdJsClient.class.getSimpleName();
    /**
     * Own copy of the context because the base class keeps its field private; isAppInstalled uses
     * it.
     */
    private Context context;
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public final void onLoadResource(WebView view, String url) {
            Logger.debug(TAG, "[onLoadResource] url:" + url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "[onPageFinished] url:" + url);
            // One-shot: cleared after firing, so later page loads don't call it until
            // loadWithListener sets a new one. The argument is the current time in milliseconds as
            // a string.
            if(pageFinishListener != null){
                pageFinishListener.onFinished(String.valueOf(System.currentTimeMillis()));
                pageFinishListener = null;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "[onPageStarted] url:" + url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorcode, String description, String failingUrl) {
            Logger.debug(TAG, "[onReceivedError] errorCode:" + errorcode+" description:"+description+" failingUrl:"+failingUrl);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "[shouldOverrideUrlLoading] url:" + url);
            // Returning false lets the WebView load the URL itself.
            return false;
        }
    };

    public PageAdJsClient(Context context) {
        super(context);
        this.context = context;

        // jsController and webViewClient are field initializers that run after the base
        // constructor returns, so both are non-null here.
        setWebViewClient(webViewClient);
        addJavascriptInterface(jsController, "ADJsClientController");
        Logger.debug(TAG, "[PageAdJsClient]");
    }

    private AdControllerJsInterface jsController = new AdControllerJsInterface() {

        @android.webkit.JavascriptInterface
        public void showAds(String id,String json) {
            Logger.debug(TAG, "[ADJsClientController.showAds] sessionId:"+id+" json:"+json);
            // Invalid JSON leaves ads null; that case or an empty array makes the listener receive
            // a null map.
            JSONArray ads = null;
            try {
                ads = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, Object> data = null;
            if(ads != null) {
                int len = ads.length();
                if(len > 0) {
                    data = new HashMap<String, Object>();
                    for (int i = 0; i < len; i++) {
                        // Non-object entries are skipped, as are types matching none of the
                        // branches. A later ad for the same slot overwrites an earlier one, so two
                        // banner items yield one ad_type_banner entry holding the second.
                        JSONObject item = ads.optJSONObject(i);
                        if (item != null) {
                            String type = item.optString(AdInfo.KEY_TYPE);
                            // Two type values map to the video slot and three map to the pre-image
                            // slot.
                            if (type.equals(AdInfo.TYPE_PRE_VIDEO) || type.equals(AdInfo.TYPE_PRE_VIDEO_ALT)) {
                                VideoAdInfo videoVo = VideoAdInfo.parse(item);
                                data.put("ad_type_pre_video", videoVo);
                            } else if (type.equals(AdInfo.TYPE_PRE_IMAGE) || type.equals(AdInfo.TYPE_IMAGE) || type.equals(AdInfo.TYPE_IMAGE_ALT)) {
                                AdInfo vo = AdInfo.parse(item);
                                data.put("ad_type_pre_image", vo);
                            }else if(type.equals(AdInfo.TYPE_BANNER)){
                                AdInfo vo = AdInfo.parse(item);
                                data.put("ad_type_banner", vo);
                            }else if(type.equals(AdInfo.TYPE_IVA)){
                                IvaAdInfo vo = IvaAdInfo.parse(item);
                                data.put("ad_type_iva", vo);
                            }else if(type.equals(AdInfo.TYPE_WORD)){
                                AdInfo vo = AdInfo.parse(item);
                                data.put("ad_type_word", vo);
                            }
                        }
                    }
                }
            }
            Logger.debug(TAG, "[showAds] mResponseListener:"+listener);
            // Runs on the thread WebView uses for JavaScript bridge calls, not the UI thread.
            if (listener != null) {
                listener.onResponse(data);
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isAppInstalled(String packageName) {
            boolean ret = false;
            PackageInfo packageInfo = null;
            // Null or empty names return false without asking PackageManager; an unknown package
            // throws NameNotFoundException, which leaves packageInfo null and the result false.
            if(!TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();

                try {
                    packageInfo = pm.getPackageInfo(packageName,
                            0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ret = packageInfo != null;
            }
            Logger.debug(TAG, "[isAppInstalled] ret:"+ret);
            return ret;
        }

    };


    /**
     * Set by loadWithListener and cleared after the first onPageFinished that follows.
     */
    private PageFinishListener pageFinishListener;

    /**
     * The listener must be stored before execute so that the finish of this load can see it.
     */
    public final void loadWithListener(PageFinishListener listener){
        this.pageFinishListener = listener;
        super.execute();
    }

    public interface PageFinishListener{
        /**
         * Receives System.currentTimeMillis() as a decimal string.
         */
        public void onFinished(String date);
    }


}
