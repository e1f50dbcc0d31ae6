package com.selnofen.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.selnofen.abs.media.AbsractPlayerView;
import com.selnofen.abs.media.ThinkoPlayerCtrlView;
import com.selnofen.abs.media.ThinkoPlayerListener;
import com.lanrorex.p2p.P2PHandler;
import com.lanrorex.p2p.P2PModule;
import com.lanrorex.p2p.p2pEventHandler;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import unnamed.AdConfig;
import unnamed.AdLayout;
import unnamed.AnalyticsFacade;
import unnamed.ChannelInfo;
import unnamed.ChannelManager;
import unnamed.IdGenerator;
import unnamed.TimeUtils;
import unnamed.VideoLinks;

/**
 * Receives its own player's prepared, completion and error callbacks, which the three-argument
 * constructor registers.
 */
public class ThinkoPlayerView extends RelativeLayout implements AbsractPlayerView.OnCompletionListener,
		AbsractPlayerView.OnPreparedListener, AbsractPlayerView.OnErrorListener {

	private static final boolean DEBUG = AdConfig.debugMode;

	private Context context;
	private AbsractPlayerView player;
	private ThinkoPlayerCtrlView mediaCtrlView;
	private AdLayout loadingView;
	private ThinkoPlayerAdView adView;

	/**
	 * Message codes that the player callbacks post to messageHandler.
	 */
	private final int MSG_PREPARED = 0;
	private final int MSG_COMPLETION = 1;
	private final int MSG_REMOVE_LOADING = 5;

	private ChannelInfo videoInfo;
	private Date lastStatTime;
	/**
	 * Set by startPlayback; reportCacheView measures the c_length from this moment to the prepared
	 * or error callback.
	 */
	private String cacheTimeStamp;
	private boolean statsStarted = false;
	/**
	 * Set only when content, not an ad, is prepared; stop reports staytime as the time elapsed
	 * since it.
	 */
	private String stayStartTime;
	private String stayType = "vv";
	/**
	 * Only the first link is ever played.
	 */
	VideoLinks playlist;// 待播视频的视频链接
	private P2PModule p2pModule;
	private String p2pLibName;
	/**
	 * Reset on every startP2p call; when non-empty, playFromPlaylist plays this path instead of
	 * the raw link.
	 */
	private String p2pPlayPath;

	/**
	 * Set when the ad view supplies an ad video URL, and cleared once that ad completes.
	 */
	private boolean isAdPlaying = false;
	/**
	 * Set when the ad view is dismissed; the channel callback starts content only when this is
	 * true, otherwise onDismiss starts it.
	 */
	boolean readyToPlay = false;
	/**
	 * Set when the ad is clicked so that onDismiss resumes the paused ad rather than stopping it.
	 */
	private boolean adPaused = false;
	/**
	 * Baseline of the app's received plus sent bytes, taken in prepareToPlay; stop reports the
	 * difference in megabytes.
	 */
	private long trafficStart;
	/**
	 * getTrafficBytes looks up the uid by this name, so it should be set before prepareToPlay.
	 */
	private String appPackageName;
	private int cachingCount = 0;
	/**
	 * Incremented by p2pHandler and reported by stop as p2pcaching_num.
	 */
	private int p2pCachingCount = 0;
	/**
	 * An empty value selects the View and player_stop event names; a non-empty value selects ad
	 * event names, and stop resets it.
	 */
	private String adType = "";

	/**
	 * Cleared by prepareToPlay and set by stop, so release stops only a session that is still
	 * open.
	 */
	private boolean released = false;

	public ThinkoPlayerView(Context context) {
		this(context, null);
	}

	public ThinkoPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public ThinkoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// A default control view, which setMediaCtrlView can replace; it is attached only when
		// playback is first prepared.
		mediaCtrlView = new ThinkoPlayerCtrlView(this.context);
		loadingView = new AdLayout(this.context);
		player = new VlcMediaPlayer(this.context);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The player is the first child, so overlays added later are drawn above it.
		addView(player, lp);
	}

	public void setPlayerListener(ThinkoPlayerListener listener) {
		if (player != null) {
			player.setPlayerListener(listener);
		}
	}

	/**
	 * A null argument is ignored; the control view must be in place before playback, because
	 * startPlayback calls setPlayer on it.
	 */
	public void setMediaCtrlView(ThinkoPlayerCtrlView ctrl) {
		if (ctrl != null) {
			mediaCtrlView = ctrl;
		}
	}

	/**
	 * Puts the caller's view inside the internal loading container, so it appears whenever
	 * prepareToPlay shows that container.
	 */
	public void setLoadingView(View loadingView, RelativeLayout.LayoutParams lp) {
		if (this.loadingView != null) {
			this.loadingView.addView(loadingView, lp);
		}
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	/**
	 * A null info keeps the previous videoInfo; the flag is the login date followed by the next
	 * id, and every event sends it as videoflag.
	 */
	private void setVideoInfo(ChannelInfo info) {
		if (info != null) {
			videoInfo = info;
			StringBuffer buffer = new StringBuffer();
			buffer.append(TimeUtils.getLoginDate()).append(IdGenerator.next());
			videoInfo.flag = buffer.toString();
		}
	}

	/**
	 * An empty name, or an ad still playing, skips channel lookup and replays the stored playlist;
	 * messageHandler uses this to continue after an ad.
	 */
	public void prepareToPlay(String videoName) {
		released = false;
		trafficStart = getTrafficBytes();
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested without a change listener; release abandons it.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (loadingView != null) {
			// A view that still has a parent cannot be added again, so it is detached first.
			if (loadingView.getParent() != null) {
				((ViewGroup) loadingView.getParent()).removeView(loadingView);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(loadingView, lp);
			loadingView.setVisibility(VISIBLE);
			// Keeps the loading view above the player and any ad view.
			loadingView.bringToFront();
		}
		if (isAdPlaying || TextUtils.isEmpty(videoName)) {
			playFromPlaylist();
		} else {
			setVideoInfo(ChannelManager.getInstance(context).getChannelByName(videoName));
			if (videoInfo != null) {
				initAd();
			}
			// The callback stores the playlist and prepares the P2P path for the first link, but
			// starts playback only once the ad view has been dismissed.
			ChannelManager.getInstance(context).setChannelInfoListener(new ChannelManager.ChannelInfoCallback() {
				public final void onChannelInfo(final VideoLinks playlist) {
					ThinkoPlayerView.this.playlist = playlist;
					if (ThinkoPlayerView.this.playlist != null && ThinkoPlayerView.this.playlist.links != null
							&& ThinkoPlayerView.this.playlist.links.size() > 0) {
						String videoUrl = ThinkoPlayerView.this.playlist.links.get(0).url;
						startP2p(videoUrl);
						if (readyToPlay) {
							playFromPlaylist();
						}
					}
				}
			});
			// The result arrives through the callback registered just above.
			ChannelManager.getInstance(context).loadVideoUrlByName(videoName);
		}
		// Runs on the replay path as well; adType decides which event names are used.
		reportPlayStart();
	}

	/**
	 * An id of zero or below only shows the loading view and requests focus; no lookup and no
	 * start report happen.
	 */
	public void prepareToPlay(int videoId) {
		if (DEBUG) {
			Log.i("sdk", "vid:" + videoId);
		}
		released = false;
		trafficStart = getTrafficBytes();
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (loadingView != null) {
			if (loadingView.getParent() != null) {
				((ViewGroup) loadingView.getParent()).removeView(loadingView);
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(loadingView, lp);
			loadingView.setVisibility(VISIBLE);
			loadingView.bringToFront();
		}
		if (videoId > 0) {
			setVideoInfo(ChannelManager.getInstance(context).getChannelById(videoId));
			if (videoInfo != null) {
				initAd();
			}
			ChannelManager.getInstance(context).setChannelInfoListener(new ChannelManager.ChannelInfoCallback() {
				public final void onChannelInfo(final VideoLinks playlist) {
					ThinkoPlayerView.this.playlist = playlist;
					if (ThinkoPlayerView.this.playlist != null && ThinkoPlayerView.this.playlist.links != null
							&& ThinkoPlayerView.this.playlist.links.size() > 0) {
						String videoUrl = ThinkoPlayerView.this.playlist.links.get(0).url;
						startP2p(videoUrl);
						if (readyToPlay) {
							playFromPlaylist();
						}
					}
				}
			});
			ChannelManager.getInstance(context).loadVideoUrlById(videoId);
			reportPlayStart();
		}
	}

	/**
	 * The ad view is created once and kept until stop discards it, while its listeners are set
	 * again on each call.
	 */
	private void initAd() {
		if (adView == null) {
			adView = new ThinkoPlayerAdView(context);
			adView.setPlayerInfo(videoInfo);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(adView, lp);
		}

		// On dismissal: a clicked ad resumes, an unclicked ad is stopped, and otherwise the
		// playlist starts if the player is idle, or else the controls are shown.
		adView.setDismissListener(new ThinkoPlayerAdView.DismissListener() {
			public final void onDismiss() {
				readyToPlay = true;
				if (ThinkoPlayerView.this.isAdPlaying) {
					if (ThinkoPlayerView.this.adPaused) {
						ThinkoPlayerView.this.adPaused = false;
						adView.refreshOverlay();
						player.start();
					} else {
						player.stop();
					}
				} else {
					if (ThinkoPlayerView.this.playlist != null && ThinkoPlayerView.this.playlist.links != null
							&& ThinkoPlayerView.this.playlist.links.size() > 0) {
						if (!player.isPlaying()) {
							playFromPlaylist();
							// Returning here leaves the controls hidden; MSG_PREPARED shows them
							// once the content is ready.
							return;
						}
					}
					if (mediaCtrlView != null) {
						mediaCtrlView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		adView.setAdListener(new ThinkoPlayerAdView.AdEventListener() {
			public final void onVideoAdUrl(String videoUrl) {
				// Set before playback so that MSG_PREPARED hides the controls and shows the ad
				// overlay.
				ThinkoPlayerView.this.isAdPlaying = true;

				String path = ThinkoEnvironment.getVideoCachePath() + URLUtil.guessFileName(videoUrl, null, null);
				if (!TextUtils.isEmpty(path)) {
					if (new File(path).exists()) {
						String url = "file://" + path;
						startPlayback(url);
					} else {
						startPlayback(videoUrl);
					}
				} else {
					startPlayback(videoUrl);
				}
			}

			public final void onAdClicked() {
				player.pause();
				ThinkoPlayerView.this.adPaused = true;
			}
		});

		adView.setWebpageListener(new ThinkoPlayerAdView.WebpageListener() {
			public final void onOpen() {
				if (mediaCtrlView != null) {
					mediaCtrlView.setVisibility(View.GONE);
				}
			}
		});

		// Called after all listeners are attached.
		adView.createPageAdManager();
	}

	/**
	 * Sends the start event, named View or adType, plus a tagged player_stop or ad_stop event
	 * carrying the flag, which is the name and flag that stop sends later.
	 */
	private void reportPlayStart() {
		if (videoInfo != null) {
			statsStarted = true;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("videoid", String.valueOf(videoInfo.id));
			if (!TextUtils.isEmpty(videoInfo.name)) {
				params.put("videoname", videoInfo.name);
			}
			params.put("videoflag", videoInfo.flag);
			if (!TextUtils.isEmpty(videoInfo.url)) {
				params.put("url", videoInfo.url);
			}
			params.put("videotype", String.valueOf(videoInfo.type));
			if (videoInfo.fromWeb) {
				params.put("fromweb", "1");
			}
			if (TextUtils.isEmpty(adType)) {
				AnalyticsFacade.trackEvent(context, "View", params);
				AnalyticsFacade.trackEventWithTag(context, "player_stop", params, videoInfo.flag);
			} else {
				AnalyticsFacade.trackEvent(context, adType, params);
				AnalyticsFacade.trackEventWithTag(context, "ad_stop", params, videoInfo.flag);
			}
			lastStatTime = new Date();
		}
	}

	private void startP2p(final String videoUrl) {
		p2pPlayPath = null;
		if (videoUrl.startsWith("p2p://")) {
			String p2pUrl = videoUrl.substring("p2p://".length());
			// The module is created once; if its native library fails to load it stays null and
			// playback falls back to the direct URL.
			if (p2pModule == null) {
				try {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// The device id is passed to the module in setAppInfo.
					String deviceId = tm.getDeviceId();
					if (TextUtils.isEmpty(p2pLibName)) {
						p2pModule = P2PModule.getInstance("vbyte-p2p-v7a");
					} else {
						p2pModule = P2PModule.getInstance("mLoadLibraryPath/libvbyte-p2p-v7a.so");
					}
					p2pModule.setAppInfo("YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_APP_SECRET", deviceId);
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}
			if (p2pModule != null) {
				// Registers this view's handler so that module messages update p2pCachingCount.
				p2pModule.setP2PHandler(p2pHandler);
				p2pPlayPath = p2pModule.getPlayPath(context.getApplicationContext(), p2pUrl);
				if (DEBUG) {
					Log.i("sdk", "mP2pVideoPath:" + p2pPlayPath);
				}
			}
		}
	}

	/**
	 * videoInfo must already be set, because the chosen link is written into it for later reports.
	 */
	final void playFromPlaylist() {
		if (playlist != null && playlist.links != null && playlist.links.size() > 0) {
			String videoUrl = playlist.links.get(0).url;
			startP2p(videoUrl);
			videoInfo.url = videoUrl;
			if (DEBUG) {
				Log.i("sdk", "url:" + videoUrl);
			}
			if (!TextUtils.isEmpty(p2pPlayPath)) {
				startPlayback(p2pPlayPath);
			} else {
				startPlayback(videoUrl);
			}
		}
	}

	private void startPlayback(String videoUrl) {
		if (player != null) {
			// Binds the control view to the player on every playback, for ads and content alike.
			mediaCtrlView.setPlayer(player);
			player.play(videoUrl);
		}
		// Marks the start of buffering for the c_length measurement.
		cacheTimeStamp = TimeUtils.now();
	}

	/**
	 * Stops the player, sends the stop statistics, discards the ad view, closes the P2P module and
	 * marks the session released.
	 */
	public void stop() {
		if (player != null) {
			player.stop();
		}
		if (videoInfo != null) {
			statsStarted = false;
			String nowTime = TimeUtils.now();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("staytype", stayType);
			params.put("caching_num", cachingCount + "");
			params.put("p2pcaching_num", p2pCachingCount + "");
			// Example: 3145728 bytes transferred gives 3145728 / 1024 / 1024, which is reported as
			// 3.00.
			params.put("network_traffic",
					new DecimalFormat("0.00").format((getTrafficBytes() - trafficStart) / 1024.0f / 1024.0f));
			if (!TextUtils.isEmpty(videoInfo.url)) {
				params.put("url", videoInfo.url);
			}
			if (!TextUtils.isEmpty(stayStartTime)) {
				params.put("staytime", TimeUtils.diff(stayStartTime, nowTime));
			}
			if (TextUtils.isEmpty(adType)) {
				AnalyticsFacade.trackEventWithCategory(context, "player_stop", params, videoInfo.flag);
				AnalyticsFacade.trackValue(context, "player_stop", videoInfo.flag);
			} else {
				AnalyticsFacade.trackEventWithCategory(context, "ad_stop", params, videoInfo.flag);
				AnalyticsFacade.trackValue(context, "ad_stop", videoInfo.flag);
				// Reset so that the next session reports under content event names.
				adType = "";
			}
		}
		if (adView != null) {
			adView.destroyPageAdManager();
			if (adView.getParent() != null) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
			// Nulled so that the next initAd builds a fresh ad view.
			adView = null;
		}
		if (p2pModule != null) {
			// The module reference is kept after closeModule, so the next startP2p reuses it
			// instead of creating a new one.
			p2pEventHandler.getInstance().removeHandler();
			p2pModule.closeModule();
		}
		released = true;
	}

	/**
	 * Safe to call after stop, since released prevents a second stop; it also frees the player and
	 * gives up audio focus.
	 */
	public void release() {
		if (!released) {
			stop();
		}
		if (player != null) {
			player.release();
		}
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(null);
	}

	public void setUserAgent(String userAgent) {
		if (player != null) {
			player.setUserAgent(userAgent);
		}
	}

	public void setLastPos(int lastPos) {
		if (player != null) {
			player.setLastPos(lastPos);
		}
	}

	/**
	 * A Handler created with no arguments binds to the constructing thread's Looper, so player
	 * callbacks are handled on that thread.
	 */
	Handler messageHandler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// Removes the loading view and attaches the controls once; content then records
			// stayStartTime, prepares the banner and shows the controls, while an ad hides the
			// controls and shows the overlay.
			case MSG_PREPARED:
				if (loadingView != null) {
					loadingView.setVisibility(GONE);
					removeView(loadingView);
				}
				if (mediaCtrlView != null && mediaCtrlView.getParent() == null) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					addView(mediaCtrlView, layoutParams);
				}
				if (!isAdPlaying) {
					stayStartTime = TimeUtils.now();
					if (adView != null) {
						adView.prepareBanner();
					}
					mediaCtrlView.setVisibility(VISIBLE);
				} else {
					mediaCtrlView.setVisibility(GONE);
					if (adView != null) {
						adView.showOverlay();
					}
				}
				break;
			// After an ad, the overlay is removed and prepareToPlay("") takes the playlist branch;
			// isAdPlaying is cleared only afterwards.
			case MSG_COMPLETION:
				if (isAdPlaying) {
					if (DEBUG) {
						Log.e("sdk", "prepareToPlay ch");
					}
					if (adView != null) {
						adView.removeOverlay();
					}
					prepareToPlay("");
					isAdPlaying = false;
				}
				break;
			case MSG_REMOVE_LOADING:
				if (loadingView != null) {
					removeView(loadingView);
				}
				break;
			}
		}
	};

	/**
	 * Besides posting the message, it reports a successful c_view with status 1.
	 */
	public final void onPrepared() {
		messageHandler.sendEmptyMessage(MSG_PREPARED);
		reportCacheView("1");
	}

	public final void onCompletion() {
		if (DEBUG) {
			Log.e("sdk", "onCompletion  mIsAdVideo:" + isAdPlaying);
		}
		messageHandler.sendEmptyMessage(MSG_COMPLETION);
	}

	/**
	 * Reports Play_Error with both error codes, then a failed c_view with status 0.
	 */
	public final void onError(int what, int extra) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("videoid", String.valueOf(videoInfo.id));
		params.put("videoname", videoInfo.name);
		params.put("videotype", String.valueOf(videoInfo.type));
		params.put("videoflag", videoInfo.flag);
		params.put("error_code_what", String.valueOf(what));
		params.put("error_code_extra", String.valueOf(extra));
		if (!TextUtils.isEmpty(videoInfo.url)) {
			params.put("url", videoInfo.url);
		}
		AnalyticsFacade.trackEvent(context, "Play_Error", params);
		reportCacheView("0");
	}

	/**
	 * Does nothing without videoInfo; c_length is the time from startPlayback to this report.
	 */
	private void reportCacheView(String status) {
		if (videoInfo == null) {
			return;
		}
		String nowTime = TimeUtils.now();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("videoid", String.valueOf(videoInfo.id));
		params.put("videoname", videoInfo.name);
		params.put("videotype", String.valueOf(videoInfo.type));
		params.put("videoflag", videoInfo.flag);
		if (!TextUtils.isEmpty(videoInfo.url)) {
			params.put("url", videoInfo.url);
		}
		if (videoInfo.fromWeb) {
			params.put("fromweb", "1");
		}
		if (!TextUtils.isEmpty(cacheTimeStamp)) {
			params.put("c_length", TimeUtils.diff(cacheTimeStamp, nowTime));
		}
		params.put("c_success", status);
		AnalyticsFacade.trackEvent(context, "c_view", params);
	}

	/**
	 * Sums the received and sent bytes that TrafficStats counts for the app's uid since boot; it
	 * returns 0 when the package name cannot be found.
	 */
	private long getTrafficBytes() {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(appPackageName, PackageManager.GET_ACTIVITIES);
			int uid = ai.uid;
			return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return 0L;
	}

	/**
	 * Counts only messages whose what is 4; any other message is ignored.
	 */
	private P2PHandler p2pHandler = new P2PHandler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				ThinkoPlayerView.this.p2pCachingCount++;
				break;
			}
		}
	};
}
