/*
 * Ad client for the start-up ad. Once a page finishes loading, it calls
 * AdJsServerController.mainFunction() in that page, and the script answers through
 * ADJsClientController.showAds. showAds parses only the first element of the JSON array into
 * StartingAdData and passes it, or null, to the listener.
 */
package com.selnofen.ad.js.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StartingAdData;
import unnamed.StartingAdJsInterface;
import unnamed.Logger;

public class StartingAdJsClient extends BaseAdJsClient {
    private static final String TAG = StartingAdJsClient.class.getSimpleName();
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public final void onLoadResource(WebView view, String url) {
            Logger.debug(TAG, "[onLoadResource] url:" + url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "[onPageFinished] url:" + url);
            // Runs on every onPageFinished, so each page load calls the script's main function
            // again.
            loadUrl("javascript:AdJsServerController.mainFunction()");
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
            return false;
        }
    };

    public StartingAdJsClient(Context context) {
        super(context);

        setWebViewClient(webViewClient);
        // jsController is a field initializer, set right after super(context), so it is already
        // non-null here.
        addJavascriptInterface(jsController, "ADJsClientController");
    }


    private StartingAdJsInterface jsController = new StartingAdJsInterface() {

        @android.webkit.JavascriptInterface
        public void showAds(String id, String json) {
            Logger.debug(TAG, "[ADJsClientController.showAds] sessionId:"+id+" json:"+json);
            StartingAdData data = null;
            try {
                // Only element 0 is used; invalid JSON, an empty array or a non-object first
                // element all leave data null, and the listener is still called.
                JSONObject item = new JSONArray(json).optJSONObject(0);
                if (item != null) {
                    data = StartingAdData.parse(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                // Called on the JavaScript bridge thread, not the UI thread.
                listener.onResponse(data);
            }
        }

    };
}
