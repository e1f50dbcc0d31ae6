package com.selnofen.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.DrawableProvider;
import unnamed.IdGenerator;

class HorizontalWebpage extends RelativeLayout {

	private static final String TAG = HorizontalWebpage.class.getSimpleName();
	private Context context;
	private CustomWebView webView;
	private ProgressBar progressBar;
	private TextView titleView;
	private ImageView closeButton;

	private ArrayList<String> loadedUrls = new ArrayList<String>();

	public HorizontalWebpage(Context context) {
		super(context);
		init();
	}

	public HorizontalWebpage(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	private void init() {
		context = getContext();
		webView = new CustomWebView(context);
		webView.setWebViewClient(pageClient);
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(webView, lp);

		progressBar = new ProgressBar(context);
		LayoutParams progressParams = new LayoutParams(
				IdGenerator.dpToPx(context,30),
				IdGenerator.dpToPx(context,30));
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(progressBar, progressParams);

		// TODO set webview title bar, textColor, close button
		titleView = new TextView(context);
		closeButton = new ImageView(context);

		Drawable closeIcon = DrawableProvider.getDrawable("iva_close.png");
		closeButton.setImageDrawable(closeIcon);
		closeButton.setOnClickListener(closeClickListener);
		LayoutParams closeParams = new LayoutParams(IdGenerator.dpToPx(context,30),IdGenerator.dpToPx(context,30));
		closeParams.setMargins(IdGenerator.dpToPx(context,10),IdGenerator.dpToPx(context,10),0,0);
		addView(closeButton,closeParams);
	}

	private WebViewClient pageClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isNewUrl = false;
			for(String temp : loadedUrls) {
				if(url.equals(temp)) {
					isNewUrl = true;
					break;
				}
			}

			if(!isNewUrl) {
				loadedUrls.add(url);
			}
			progressBar.setVisibility(View.VISIBLE);
			view.loadUrl(url);
			return true;
		}
	};

	public final void loadPage(String url, String title) {
		webView.loadUrl(url);
		titleView.setText(title);
	}

	private OnClickListener externalClickListener;
	public final void setOnCloseClickListener(OnClickListener listener) {
		externalClickListener = listener;
	}
	
	private OnClickListener closeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (externalClickListener != null) {
				externalClickListener.onClick(v);
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
	
}
