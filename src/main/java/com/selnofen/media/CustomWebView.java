package com.selnofen.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AnalyticsFacade;
import unnamed.DeviceInfo;
import unnamed.FileDownloader2;
import unnamed.DownloadNotifier;
import unnamed.JsBridge;
import unnamed.MimeTypeUtils;

class CustomWebView extends WebView {
	private Context context;
	private boolean autoInstall = true;

	public final void setAutoInstall(boolean autoInstall)
	{
		this.autoInstall = autoInstall;
	}

	public CustomWebView(Context context) {
		super(context);
		this.context = context;
		initSettings();
	}

	public CustomWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		initSettings();
	}

	private void initSettings() {
		addJavascriptInterface(jsInterface, "thinkoAdInterface");
		setWebChromeClient(chromeClient);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(USER_AGENT_PREFIX + DeviceInfo.getVersionName(context) + " " + settings.getUserAgentString());
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(context.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(1024 * 1024 * 10);

		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimeType, long contentLength) {
				// 只处理apk下载
				if (url.endsWith(".apk")) {
					String fileName = url.substring(url.lastIndexOf('/') + 1);
					jsInterface.postMessage(url, fileName);
				}
			}

		});
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("http")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
					} catch (Exception e) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("exception_info", e.getMessage());
						AnalyticsFacade.trackEvent(context, "webview_catch",
								params);
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		chromeClient.onHideCustomView();
	}

	private static String USER_AGENT_PREFIX = "ThinkoWebView/";
	
	private View fullscreenVideo;

	private RelativeLayout fullscreenRoot;
	private View fullscreenLayer;

	private String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ThinkoSdk/thirdapp";
	private String fileNameOverride;
	private volatile String pageOrigin;
	private volatile String pageUrl;

	public final void setFileNameOverride(String fileNameOverride)
	{
		this.fileNameOverride = fileNameOverride;
	}

	private WebChromeClient chromeClient = new WebChromeClient() {

		private CustomViewCallback customViewCallback = null;

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			callback.invoke(origin, false, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
				return;
			} else {

				if (view instanceof FrameLayout) {
					FrameLayout frame = (FrameLayout) view;
					if (frame.getFocusedChild() instanceof VideoView) {
						if (fullscreenRoot == null) {
							fullscreenRoot = new RelativeLayout(context);
							fullscreenRoot.setBackgroundColor(Color.BLACK);

							fullscreenLayer = new RelativeLayout(context);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							fullscreenRoot.addView(fullscreenLayer, lp);
							fullscreenRoot.setVisibility(View.GONE);
							ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
							addView(fullscreenRoot, layoutParams);
						}

						fullscreenLayer.setVisibility(View.VISIBLE);
						final VideoView video = (VideoView) frame
								.getFocusedChild();
						frame.removeView(video);
						video.setOnPreparedListener(preparedListener);
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						fullscreenRoot.addView(video, p);
						fullscreenRoot.setVisibility(View.VISIBLE);
						fullscreenLayer.bringToFront();
						fullscreenVideo = video;
						video.start();
					}
				}
			}
			customViewCallback = callback;
			chromeClient = this;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// the first page shown is the one the SDK loaded: only pages of its origin may use the bridge
			pageUrl = view.getUrl();
			if (pageOrigin == null && pageUrl != null) {
				pageOrigin = originOf(pageUrl);
			}
		}

		@Override
		public void onHideCustomView() {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
				customViewCallback = null;
			}
			if (fullscreenVideo != null) {
				ViewGroup parent = (ViewGroup) fullscreenVideo.getParent();
				parent.removeView(fullscreenVideo);
				parent.setVisibility(View.GONE);
				fullscreenVideo = null;
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
			fullscreenLayer.setVisibility(View.GONE);
		}
	};

	private JsBridge jsInterface = new JsBridge() {

		@JavascriptInterface
		public final void postMessage(String url, String filename) {
			if (pageUrl != null && !originOf(pageUrl).equals(pageOrigin)) {
				return;
			}
			filename = !TextUtils.isEmpty(fileNameOverride)
					? fileNameOverride
					: TextUtils.isEmpty(filename)
							? url.substring(url.lastIndexOf(0x2F) + 1) : filename;
			// only the last name segment: the file stays in the download folder
			filename = new File(filename).getName();

			if (installIfPresent(filename) && !getPendingInstalls().contains(filename)) {
				final Context applicationContext = context.getApplicationContext();
				FileDownloader2 downloadHelper = new FileDownloader2(url,
						downloadDir, filename, applicationContext);
				getPendingInstalls().add(filename);
				downloadHelper.useAbsolutePaths = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

				DownloadNotifier nh = new DownloadNotifier(
						applicationContext, filename, autoInstall);
				downloadHelper.listener = nh;
				nh.downloader = downloadHelper;
				downloadHelper.download();
			}
		}
	};

	private boolean installIfPresent(String filename) {
		if (!TextUtils.isEmpty(fileNameOverride)) {
			filename = new File(fileNameOverride).getName();
		}

		if (!TextUtils.isEmpty(filename)) {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				downloadDir = context.getFilesDir().getAbsolutePath();
			}

			File finalFile = new File(downloadDir + "/" + filename);
			if (finalFile.exists()) {
				Intent installIntent = new Intent();
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installIntent.setAction(Intent.ACTION_VIEW);
				String mimeType = MimeTypeUtils.getMimeType(finalFile);
				installIntent.setDataAndType(Uri.fromFile(finalFile), mimeType);
				context.startActivity(installIntent);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", filename);
				AnalyticsFacade.trackEvent(context, "install app", map);
				return false;
			}
		}
		return true;
	}

	private static String originOf(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	private ArrayList<String> pendingInstalls;

	private ArrayList<String> getPendingInstalls()
	{
		if(pendingInstalls == null)
		{
			pendingInstalls = new ArrayList<String>();
		}
		return pendingInstalls;
	}
}
