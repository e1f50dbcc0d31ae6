/*
 * Builds a translucent overlay for a video ad in code: a close icon, a countdown box, a hidden
 * mute icon, a skip label and a details label, each tagged with one of the ON_CLICK_ codes.
 * setAdInfo fills it from an AdInfo. It starts a one-second CountDownTimer that updates the
 * countdown and reveals the skip label, and it decides whether the details label or the whole
 * overlay receives clicks. Every click is relayed, with the view that carries its tag, to the
 * listener given to setClickListener. Attaching to a window registers a volume receiver that
 * drives the mute icon's selected state and resumes a stopped countdown; detaching unregisters it
 * and cancels the timer.
 */
package com.selnofen.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.AdConfig;
import unnamed.AdInfo;
import unnamed.DrawableProvider;
import unnamed.IdGenerator;

/**
 * 视频广告信息悬浮层, 包括：关闭、静音、跳过、详情按钮及倒计时
 */
class VideoAdOverlayView extends RelativeLayout {

    protected static final String TAG = VideoAdOverlayView.class.getSimpleName();
    static final boolean DEBUG = AdConfig.debugMode;

    TextView countdownText;
    TextView skipButton;
    private TextView detailsButton;
    private ImageView muteButton;
    private ImageView closeButton;

    /**
     * Set by setAdInfo and read by both timers for skipDelay; startTimer only builds a timer once
     * remainingMillis is nonzero, which first happens on a tick of setAdInfo's timer, so adInfo is
     * set by then.
     */
    AdInfo adInfo;

    /**
     * Tags stored on the views so the receiver of a relayed click can tell them apart through
     * View.getTag(); 104 goes on the overlay itself.
     */
    public static final int ON_CLICK_CLOSE = 100;
    public static final int ON_CLICK_MUTE = 101;
    public static final int ON_CLICK_SKIP = 102;
    public static final int ON_CLICK_DETAILS = 103;
    public static final int ON_CLICK_FULLSCREEN = 104;

    /**
     * Receiver of all relayed clicks; while it is null, clicks are dropped.
     */
    private View.OnClickListener userClickListener;

    // 音量广播接收器
    private VolumeReceiver volumeReceiver;
    // 音量管理
    private AudioManager audioManager;

    private Context context;

    public VideoAdOverlayView(Context context) {
        super(context);
        initViews();
    }

    public VideoAdOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Runs from both constructors after the field initializers, so clickListener already exists
     * when it is attached to the buttons. Close sits top-left, countdown top-right, and mute and
     * skip sit 50dp from the right edge, just left of the 35dp countdown box and its 10dp margin,
     * with a 5dp gap; details sits bottom-right.
     */
    private void initViews() {
        if (DEBUG) Log.i(TAG, "[init]");
        context = getContext();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        closeButton = new ImageView(context);
        Drawable closeDrawable = DrawableProvider.getDrawable("iva_close.png");
        closeButton.setImageDrawable(closeDrawable);
        closeButton.setTag(ON_CLICK_CLOSE);
        closeButton.setOnClickListener(clickListener);
        // One square size for the icons and the countdown box, also used as the height of the two
        // text labels.
        int iconSize = IdGenerator.dpToPx(context, 35);
        LayoutParams params = new LayoutParams(iconSize, iconSize);
        params.setMargins(IdGenerator.dpToPx(context, 10), IdGenerator.dpToPx(context, 10),
                0, 0);
        this.addView(closeButton, params);

        countdownText = new TextView(context);
        countdownText.setTextSize(16);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setBackgroundColor(Color.parseColor("#7f000000"));
        params = new LayoutParams(iconSize, iconSize);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params.setMargins(0, IdGenerator.dpToPx(context, 10), IdGenerator.dpToPx(context, 10), 0);
        countdownText.setGravity(Gravity.CENTER);
        // Stays hidden until setAdInfo receives a positive countdownSeconds.
        countdownText.setVisibility(GONE);
        this.addView(countdownText, params);

        muteButton = new ImageView(context);
        Drawable muteDrawable = DrawableProvider.getDrawable("mute.png");
        muteButton.setImageDrawable(muteDrawable);
        muteButton.setTag(ON_CLICK_MUTE);
        muteButton.setOnClickListener(clickListener);

        params = new LayoutParams(iconSize, iconSize);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        // Same offset as the skip label, so the mute icon and the skip label share one spot.
        params.setMargins(0, IdGenerator.dpToPx(context, 10), IdGenerator.dpToPx(context, 50), 0);
        this.addView(muteButton, params);
        muteButton.setVisibility(GONE); // hide now

        skipButton = new TextView(context);
        skipButton.setText("点击跳过");
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(14);
        skipButton.setTextColor(Color.parseColor("#e5e5e5"));
        skipButton.setBackgroundColor(Color.parseColor("#7f000000"));
        skipButton.setTag(ON_CLICK_SKIP);
        skipButton.setOnClickListener(clickListener);
        skipButton.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, iconSize);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params.setMargins(0, IdGenerator.dpToPx(context, 10), IdGenerator.dpToPx(context, 50), 0);
        this.addView(skipButton, params);

        detailsButton = new TextView(context);
        detailsButton.setText("了解详情>");
        detailsButton.setGravity(Gravity.CENTER);
        detailsButton.setTextSize(14);
        detailsButton.setTextColor(Color.parseColor("#e5e5e5"));
        detailsButton.setBackgroundColor(Color.parseColor("#7f000000"));
        detailsButton.setTag(ON_CLICK_DETAILS);
        // Gets no click listener here; setAdInfo adds one only when clickAction is 0.
        detailsButton.setVisibility(GONE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, iconSize);
        params.addRule(ALIGN_PARENT_RIGHT, TRUE);
        params.addRule(ALIGN_PARENT_BOTTOM, TRUE);
        params.setMargins(0, 0, IdGenerator.dpToPx(context, 10), IdGenerator.dpToPx(context, 10));
        this.addView(detailsButton, params);

        // The overlay tags itself so that, when setAdInfo makes the whole layer clickable, the
        // relayed view reports ON_CLICK_FULLSCREEN.
        setTag(ON_CLICK_FULLSCREEN);
    }

    /**
     * Last millisUntilFinished seen by either timer; it survives cancelTimer, which is what lets
     * startTimer resume after a detach, and onFinish leaves it at the last tick value.
     */
    long remainingMillis = 0;
    private CountDownTimer timer;

    /**
     * Nulling the field matters: onAttachedToWindow only starts a timer when this is null.
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shared by both timers and never reset by setAdInfo. The check reads the value before the
     * increment, so it passes when the count was 5: on the sixth tick, then on every sixth tick
     * after each reset to 0.
     */
    int tickCount = 0;

    /**
     * 从剩余时间继续计时
     */
    public final void startTimer() {
        // With nothing left to run (never started, or no tick yet), there is nothing to resume, so
        // no timer is created.
        if (remainingMillis != 0) {
            timer = new CountDownTimer(remainingMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (DEBUG)
                        Log.i(TAG, "[resumeTimer.onTick] millisUntilFinished: " + millisUntilFinished);
                    remainingMillis = millisUntilFinished;
                    // Integer division floors the value, so 9,400 ms left shows as 9.
                    String secondsRemaining = String.valueOf(millisUntilFinished / 1000);
                    if (DEBUG)
                        Log.i(TAG, "[resumeTimer.onTick] secondsRemaining: " + secondsRemaining);
                    countdownText.setText(secondsRemaining);

                    // The skip label only needs skipDelay above zero to appear; the tick count,
                    // not skipDelay's value, decides when it appears.
                    if (tickCount++ > 4) {
                        if (adInfo.skipDelay > 0) {
                            skipButton.setVisibility(VISIBLE);
                        }
                        tickCount = 0;
                    }
                }

                @Override
                public void onFinish() {
                    if (DEBUG) Log.i(TAG, "[resumeTimer.onFinish]");
                }
            }.start();
        }
    }

    public final void setClickListener(View.OnClickListener clickListener) {
        userClickListener = clickListener;
    }

    /**
     * Needs a non-null AdInfo. Calling it again cancels any running countdown before a fresh one
     * starts from countdownSeconds.
     */
    public final void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;

        if (adInfo.countdownSeconds > 0) {
            countdownText.setVisibility(VISIBLE);
            int countdownSeconds = adInfo.countdownSeconds;
            countdownText.setText(String.valueOf(countdownSeconds));

            cancelTimer();
            // The product is computed as an int and then widened to long; for example, 15 gives
            // 15000 ms, ticking each second.
            timer = new CountDownTimer(countdownSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (DEBUG) Log.i(TAG, "[startTimer.onTick] millisUntilFinished: " + millisUntilFinished);
                    remainingMillis = millisUntilFinished;
                    String secondsRemaining = String.valueOf(millisUntilFinished / 1000);
                    if (DEBUG) Log.i(TAG, "[startTimer.onTick] secondsRemaining: " + secondsRemaining);
                    countdownText.setText(secondsRemaining);

                    if (tickCount++ > 4) {
                        if (VideoAdOverlayView.this.adInfo.skipDelay > 0) {
                            skipButton.setVisibility(VISIBLE);
                        }
                        tickCount = 0;
                    }
                }

                @Override
                public void onFinish() {
                    if (DEBUG) Log.i(TAG, "[startTimer.onFinish]");
                }
            }.start();
        }

        // A non-empty title replaces the default label, so a title X becomes "X ＞"; whether the
        // label is shown depends on description.
        if (!TextUtils.isEmpty(adInfo.title)) {
            detailsButton.setText(new StringBuilder(adInfo.title).append(" ＞").toString());
        }
        // 显示详情按钮
        if (!TextUtils.isEmpty(adInfo.description)) {
            detailsButton.setVisibility(VISIBLE);
        }
        // clickAction 0 routes clicks through the details label only. Any other value makes the
        // whole overlay clickable, tagged ON_CLICK_FULLSCREEN, and the label keeps no listener.
        if (adInfo.clickAction == 0) {
            detailsButton.setOnClickListener(clickListener);
        } else {
            this.setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves every tagged view; it forwards the view unchanged so the receiver can
     * read its tag.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (userClickListener != null) {
                userClickListener.onClick(view);
            }
        }
    };


    /**
     * 音量广播接收器
     */
    final class VolumeReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // 音量变化时更新静音按钮的选中状态
            if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
                // Reads the music stream whichever stream changed, so the icon follows media
                // volume: 0 marks it selected and anything above clears it.
                int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前的媒体音量
                if (DEBUG) Log.i(TAG, "[VolumeReceiver.onReceive] currVolume:" + currVolume);
                if (currVolume == 0) {
                    muteButton.setSelected(true);
                } else if (currVolume > 0) {
                    muteButton.setSelected(false);
                }
            }
        }
    }

    @Override protected void onAttachedToWindow() {
        if (DEBUG) Log.i(TAG, "[onAttachedToWindow]");
        super.onAttachedToWindow();

        //注册广播接收
        volumeReceiver = new VolumeReceiver();
        // A new receiver is made on every attach and registered on the view's context, so each
        // attach relies on the unregister in onDetachedFromWindow.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filter);
        // a countdown stopped at detach goes on from where it was
        if (timer == null) {
            // When setAdInfo ran before attach, its timer is still running and nothing is
            // restarted here.
            startTimer();
        }
    }

    @Override protected void onDetachedFromWindow() {
        if (DEBUG) Log.i(TAG, "[onDetachedFromWindow]");
        super.onDetachedFromWindow();

        // Unregisters the receiver made by the matching attach; cancelling the timer leaves
        // remainingMillis in place for the next attach.
        context.unregisterReceiver(volumeReceiver);
        cancelTimer();
    }
}
