package com.selnofen.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnofen.networkutils.NetworkUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AdConfig;
import unnamed.AdInfo;
import unnamed.JsonParser;
import unnamed.Logger;
import unnamed.StatsReporter;

public class BannerAdView extends PageAdView {

	public final static String TAG = BannerAdView.class.getName();

	/** what the ad exchange returned */
	private String hdtData;

	public BannerAdView(Context context) {
		super(context);
		initView();
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onLoadResource(WebView view, String url) {
        		Logger.log(TAG, "[onLoadResource] url:" + url);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		Logger.log(TAG, "[onPageFinished] url:" + url);
        	}
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		Logger.log(TAG, "[onPageStarted] url:" + url);
        		webView.pageUrl = url;
        	}
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
    			Logger.log(TAG, "[onReceivedError] errorCode:" + errorCode
        				+ " description:" + description + " failingUrl:"
        				+ failingUrl);
    			
    			BannerAdView.this.setVisibility(View.GONE);
				Logger.log(TAG, "setVisibility(View.GONE) 1");
				if (adListener != null) {
					adListener.onAdClose();
				}
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Logger.log(TAG, "[shouldOverrideUrlLoading] url:" + url);
        		return false;
        	}
        });
        webView.addJavascriptInterface(new Object() {
			
        	@JavascriptInterface
        	@SuppressWarnings("unused")
			public void show() {
        		Logger.log(TAG, "[show]");
        		if (!webView.isAdPage()) {
        			return;
        		}
        		handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					if (adListener != null) {
        					adListener.onAdShow();
    					}
    				}
    			});
        	}
        	
        	@JavascriptInterface
        	@SuppressWarnings("unused")
			public void hide() {
        		Logger.log(TAG, "[hide]");
        		if (!webView.isAdPage()) {
        			return;
        		}
        		handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					if (adListener != null) {
        					adListener.onAdClose();
    					}
    				}
    			});
			}
        	
			@JavascriptInterface
        	@SuppressWarnings("unused")
			public void back() {
			}
			
			@JavascriptInterface
        	@SuppressWarnings("unused")
			public void dowloadApp(final String url, final String name) {
				Logger.log(TAG, "[dowloadApp] name:" + name
						+ " url:" + url);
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
        	@SuppressWarnings("unused")
			public void ForcedDowloadApp(final String url, final String name) {
				Logger.log(TAG, "[ForcedDowloadApp] name:" + name
								+ "url:" + url);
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
        	@SuppressWarnings("unused")
			public void openNewTablet(final String name, final String url, int type) {
				Logger.log(TAG, "[openNewTablet] name:" + name
						+ " url:" + url + " type:" + type);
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
        	@SuppressWarnings("unused")
			public String getHdtData() {
				Logger.log(TAG, "[getHdtData] begin");
				if (!webView.isAdPage()) {
					return null;
				}
				// this call's own answer only; the response callbacks end the wait below early
				hdtData = null;
				final CountDownLatch answered = new CountDownLatch(1);
				StringBuilder url = new StringBuilder(AdConfig.hdtUrl)
					.append(StatsReporter.buildDeviceQuery(context, "YOUR_PUBLISHER_ID"));
				Logger.log(TAG, "[getHdtData] " + url);
				NetworkUtils.getDataFromNet(url.toString(), Request.Method.GET, null,
						new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.log(TAG, "[getHdtData] onResponse:" + response
								+ " threadName:" + Thread.currentThread().getName());
						if (!TextUtils.isEmpty(response)) {
							hdtData = response;
						}
						answered.countDown();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.log(TAG, "[getHdtData] onErrorResponse:" + error);
						answered.countDown();
					}
				}, false, new JsonParser<String>() {

					@Override
					public String parse(String response) {
						Logger.log(TAG, "[getHdtData] parse:" + response);
						return response;
					}
				});
				try {
					answered.await(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Logger.log(TAG, "[getHdtData] end");
 				return hdtData;
			}
			
		}, "dopoolAdInterface");
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(webView, layoutParams);
	}
	
	public final void loadAd(AdInfo adInfo) {
		webView.loadUrl(adInfo.url);
	}
	
}
