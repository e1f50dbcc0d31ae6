/*
 * Shows a full-screen splash image ad. Constructing the view fetches ad data through
 * StartingAdJsClient, downloads the image with Volley, fades it in, keeps it up for a fixed or
 * counted-down time and then closes it. Each step is a message to mainHandler, which is fed by the
 * fetch callback, the image callbacks, a five-second timeout check and the auto-hide. isShowing,
 * isTimeout and isResponseHandled carry state between messages, so failures after the timeout are
 * not reported again and an image arriving after it is not shown. workerThread does no work of its
 * own, and the ending paths send MSG_QUIT_WORKER_THREAD to stop it.
 */
package com.selnofen.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.selnofen.ad.js.client.StartingAdJsClient;

import java.util.HashMap;

import unnamed.AnalyticsFacade;
import unnamed.CacheHolder;
import unnamed.IdGenerator;
import unnamed.Logger;
import unnamed.OnResponseListener;
import unnamed.StartingAdData;

public class StartingAdView extends AdView {
    /**
     * The message codes double as indexes into msgNames, so the two must stay in the same order.
     * Both handlers log msgNames[msg.what] before their switch, so a what outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static int MSG_GET_AD_DATA = 0;
    public final static int MSG_COMPLETE_LOADING_AD = 1;
    public final static int MSG_FAIL_TO_GET_AD_IMAGE = 2;
    public final static int MSG_SUCCEED_TO_GET_AD_IMAGE = 3;
    public final static int MSG_HIDE_SELF = 4;
    public final static int MSG_CHECK_TIMEOUT = 5;
    public final static int MSG_QUIT_WORKER_THREAD = 6;
    static final String[] msgNames = new String[]{
            "MSG_GET_AD_DATA",
            "MSG_COMPLETE_LOADING_AD",
            "MSG_FAIL_TO_GET_AD_IMAGE",
            "MSG_SUCCEED_TO_GET_AD_IMAGE",
            "MSG_HIDE_SELF",
            "MSG_CHECK_TIMEOUT",
            "MSG_QUIT_WORKER_THREAD",
    };
    public static final String startingAdTag = StartingAdView.class.getName();
    /** time allowed to get the ad and its image */
    private static final long TIMEOUT_MILLIS = 5000L;

    /**
     * Bound to workerThread's looper; it handles only MSG_QUIT_WORKER_THREAD.
     */
    Handler workerHandler;
    Handler mainHandler;
    private HandlerThread workerThread;
    StartingAdJsClient jsClient;

    /**
     * Set when the image is placed. MSG_CHECK_TIMEOUT reports failure only while this is false,
     * and image clicks are ignored until it is true.
     */
    boolean isShowing = false;
    /**
     * Set only by MSG_CHECK_TIMEOUT. Later failure and image messages check it, so nothing is
     * reported or shown after the timeout.
     */
    boolean isTimeout = false;
    /**
     * Makes the image success callback act only on its first call.
     */
    boolean isResponseHandled;
    ImageView imageView;
    RelativeLayout countdownContainer;
    TextView skipText;
    TextView countdownText;
    Context context;

    public StartingAdView(Context context) {
        super(context);
        // Loading starts inside initViews, so merely constructing the view begins the request and
        // the five-second timeout window.
        initViews();
    }

    public StartingAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        context = getContext();

        imageView = new ImageView(context);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A click counts only once the image is on screen, and only an ad with a non-empty
                // downloadUrl reacts at all.
                if (adListener != null && adInfo != null && isShowing) {
                    if (!TextUtils.isEmpty(((StartingAdData) adInfo).downloadUrl)) {
                        handleAdClick();
                    }
                }
            }
        });
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(imageView, layoutParams);

        // side sizes both the countdown container and its text view, so the number fills a square
        // box in the top-right corner.
        int side = IdGenerator.dpToPx(context, 34);

        countdownContainer = new RelativeLayout(context);
        countdownContainer.setVisibility(View.GONE);
        RelativeLayout.LayoutParams circleLayoutParams = new RelativeLayout.LayoutParams(side, side);
        circleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        circleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        circleLayoutParams.setMargins(0, IdGenerator.dpToPx(context, 15), IdGenerator.dpToPx(context, 15), 0);
        addView(countdownContainer, circleLayoutParams);

        countdownText = new TextView(context);
        // Alpha 0x78 (120 of 255) gives a translucent black backing; the skip label uses the same
        // value.
        countdownText.setBackgroundColor(Color.argb(0x78, 0, 0, 0));
        // createFromAsset throws if font/arial.ttf is missing from the app's assets, which would
        // fail construction of the view.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "font/arial.ttf");
        countdownText.setTypeface(typeFace);
        countdownText.setTextColor(0xffe5e5e5);
        countdownText.setTextSize(18);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams countdownTextLp = new RelativeLayout.LayoutParams(side, side);
        countdownTextLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        countdownContainer.addView(countdownText, countdownTextLp);

        skipText = new TextView(context);
        skipText.setVisibility(View.GONE);
        skipText.setBackgroundColor(Color.argb(0x78, 0, 0, 0));
        skipText.setTextColor(0xffe5e5e5);
        skipText.setGravity(Gravity.CENTER);
        skipText.setTextSize(16);
        int horizontalPadding = IdGenerator.dpToPx(context, 10);
        int verticalPadding = IdGenerator.dpToPx(context, 6);
        skipText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        skipText.setText("点击跳过");
        skipText.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClose();
                }
                // Removing the pending MSG_HIDE_SELF keeps the auto-hide from sending a second
                // onAdClose and a second close() after the skip.
                mainHandler.removeMessages(MSG_HIDE_SELF);
                workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                setEndTime(System.currentTimeMillis());
                close();
            }
        });
        RelativeLayout.LayoutParams skipTextLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        skipTextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        skipTextLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        int margin = IdGenerator.dpToPx(context, 15);
        skipTextLp.setMargins(0, 0, margin, margin);
        addView(skipText, skipTextLp);

        // new Handler() binds to the looper of the thread running the constructor, so the view
        // must be created on a looper thread. Every case below runs on that thread, one message at
        // a time.
        mainHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // params is rebuilt for each message, and each analytics event below adds its
                // result fields to it.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("position", "AdJsServerController.mainFunction()");
                Logger.info(startingAdTag, "[handleMessage] begin " + msgNames[msg.what]);
                switch (msg.what) {
                    case MSG_GET_AD_DATA:
                        // jsClient answers through the listener set near the end of initViews,
                        // which stores adInfo and posts MSG_COMPLETE_LOADING_AD.
                        jsClient.execute();
                        AnalyticsFacade.trackEvent(StartingAdView.this.context, "fun_requestapi", params);
                        break;
                    case MSG_COMPLETE_LOADING_AD:
                        // Ends the load when no data or no image URL arrived. A null adInfo is
                        // tagged as a parse error; otherwise the null imageUrl counts as empty
                        // because TextUtils.isEmpty treats null as empty.
                        if (adInfo == null || ((StartingAdData) adInfo).imageUrl == null) {
                            // after the timeout the failure has been reported already
                            if (adListener != null && !isTimeout) {
                                Logger.info(startingAdTag, "onAdFailedToLoad 1");
                                adListener.onAdFailedToLoad();
                            }
                            mainHandler.removeMessages(MSG_CHECK_TIMEOUT);
                            workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                            setVisibility(View.GONE);
                            params.put("g_success", "0");
                            if (adInfo == null) {
                                params.put("e_what", "Parsing error may occur.");
                            } else {
                                if (TextUtils.isEmpty(((StartingAdData) adInfo).imageUrl)) {
                                    params.put("e_what", "imgUrl is empty.");
                                }
                            }
                        } else {
                            final HashMap<String, String> downloadParams = new HashMap<String, String>();
                            downloadParams.put("position", "AdJsServerController.mainFunction()");
                            // A maxWidth and maxHeight of 0 make Volley decode the image at full
                            // size. RGB_565 stores 2 bytes per pixel instead of the 4 bytes of
                            // ARGB_8888.
                            ImageRequest request = new ImageRequest(((StartingAdData) adInfo).imageUrl,
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public final void onResponse(Bitmap bitmap) {
                                            Logger.debug(startingAdTag, "[onResponse] bitmap:" + bitmap);
                                            if (!isResponseHandled) {
                                                isResponseHandled = true;
                                                // A null bitmap takes the same
                                                // MSG_FAIL_TO_GET_AD_IMAGE path as a network error.
                                                if (bitmap == null) {
                                                    mainHandler.sendEmptyMessage(MSG_FAIL_TO_GET_AD_IMAGE);
                                                    downloadParams.put("d_success", "0");
                                                    downloadParams.put("e_what", "Response is null.");
                                                    AnalyticsFacade.trackEvent(context, "fun_addownload", downloadParams);
                                                } else {
                                                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                                                    Logger.debug(startingAdTag, "[onResponse] drawable:" + drawable);
                                                    mainHandler.sendMessage(mainHandler.obtainMessage(MSG_SUCCEED_TO_GET_AD_IMAGE, drawable));
                                                }
                                            }
                                        }
                                    }, 0, 0, Bitmap.Config.RGB_565,
                                    new Response.ErrorListener() {
                                        @Override
                                        public final void onErrorResponse(VolleyError error) {
                                            Logger.debug(startingAdTag, "[onErrorResponse]");
                                            mainHandler.sendEmptyMessage(MSG_FAIL_TO_GET_AD_IMAGE);
                                            downloadParams.put("d_success", "0");
                                            downloadParams.put("e_what", "VolleyError occurs.");
                                            AnalyticsFacade.trackEvent(context, "fun_addownload", downloadParams);
                                        }
                                    });
                            // The success path leaves MSG_CHECK_TIMEOUT pending; it is defused
                            // only if the image arrives in time and sets isShowing.
                            CacheHolder.getInstance().add(request);

                            params.put("g_success", "1");
                        }
                        AnalyticsFacade.trackEvent(StartingAdView.this.context, "fun_getapi", params);
                        break;
                    case MSG_SUCCEED_TO_GET_AD_IMAGE:
                        final Drawable drawable = (Drawable) msg.obj;

                        // The image came too late: the timeout has already reported failure, so
                        // the image is dropped and only the worker is stopped.
                        if (isTimeout) {
                            workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                        } else {
                            // Set before the fade, so a MSG_CHECK_TIMEOUT handled during the
                            // one-second animation finds the ad shown.
                            isShowing = true;
                            imageView.setImageDrawable(drawable);
                            AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
                            animation.setDuration(1000);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public final void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public final void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public final void onAnimationEnd(Animation animation) {
                                    Logger.info(startingAdTag, "[onAnimationEnd]");
                                    // The start time is taken after the fade, so the 1000 ms
                                    // animation is not counted in the display time.
                                    setStartTime(System.currentTimeMillis());
                                    int second;
                                    int type;
                                    StartingAdData data = (StartingAdData) adInfo;
                                    // durationText selects the mode. "1", null or any text that is
                                    // not an integer gives a fixed 6 s with the skip label,
                                    // because Integer.valueOf(null) also throws
                                    // NumberFormatException. Any other integer gives a countdown
                                    // of data.duration seconds.
                                    try {
                                        type = Integer.valueOf(data.durationText);
                                    } catch (NumberFormatException e) {
                                        Logger.info(startingAdTag, "NumberFormatException");
                                        type = 1;
                                    }

                                    if (type == 1) {
                                        second = 6;
                                        skipText.setVisibility(View.VISIBLE);
                                    } else {
                                        second = data.duration;
                                        countdownContainer.setVisibility(View.VISIBLE);
                                        countdownText.setText(String.valueOf(second));
                                        // The timer runs one second longer than the ad. For a
                                        // duration of 3 it runs 4000 ms, and its first tick sees
                                        // slightly under 4000 ms left, which integer division
                                        // turns into 3. The label therefore starts at 3, matching
                                        // the 3000 ms until MSG_HIDE_SELF.
                                        CountDownTimer timer = new CountDownTimer((second + 1) * 1000, 1000) {

                                            @Override
                                            public final void onTick(long millisUntilFinished) {
                                                long secondsRemaining = millisUntilFinished / 1000L;
                                                String text = String.valueOf(secondsRemaining);
                                                Logger.info(startingAdTag, "onTick secondsRemaining: " + text);
                                                countdownText.setText(text);
                                            }

                                            @Override
                                            public final void onFinish() {

                                            }
                                        };
                                        timer.start();
                                    }

                                    if (adListener != null) {
                                        adListener.onAdShow();
                                    }

                                    mainHandler.sendEmptyMessageDelayed(MSG_HIDE_SELF, second * 1000);
                                }
                            });
                            imageView.setAnimation(animation);
                        }
                        params.put("d_success", "1");
                        AnalyticsFacade.trackEvent(StartingAdView.this.context, "fun_addownload", params);
                        break;
                    case MSG_FAIL_TO_GET_AD_IMAGE:
                        // Skipped after the timeout, because MSG_CHECK_TIMEOUT has already
                        // reported this load as failed.
                        if (adListener != null && !isTimeout) {
                            Logger.info(startingAdTag, "onAdFailedToLoad 2");
                            adListener.onAdFailedToLoad();
                        }
                        mainHandler.removeMessages(MSG_CHECK_TIMEOUT);
                        workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                        break;
                    // Reached only through the delay posted after the fade. The skip label removes
                    // this message and closes the view itself.
                    case MSG_HIDE_SELF:
                        if (adListener != null) {
                            adListener.onAdClose();
                        }
                        workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                        setEndTime(System.currentTimeMillis());
                        close();
                        break;
                    // Handled five seconds after construction. If no image is placed by then, the
                    // load fails here and isTimeout silences the later callbacks; if isShowing is
                    // already true, nothing happens.
                    case MSG_CHECK_TIMEOUT:
                        Logger.info(startingAdTag, "mIsShowing: " + isShowing);
                        if (!isShowing) {
                            isTimeout = true;
                            if (adListener != null) {
                                Logger.info(startingAdTag, "onAdFailedToLoad 3");
                                adListener.onAdFailedToLoad();
                            }
                            params.put("g_success", "0");
                            params.put("e_what", "Show timeout.");
                            AnalyticsFacade.trackEvent(StartingAdView.this.context, "fun_getapi", params);
                            workerHandler.sendEmptyMessage(MSG_QUIT_WORKER_THREAD);
                        }
                        break;
                    default:
                        break;
                }
                Logger.info(startingAdTag, "[handleMessage] end " + msgNames[msg.what]);
            }
        };

        // Started here and stopped by the first MSG_QUIT_WORKER_THREAD it handles.
        workerThread = new HandlerThread(startingAdTag);
        workerThread.start();

        // getLooper() waits until the started thread has prepared its looper, so
        // workerThread.start() must come first.
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                Logger.info(startingAdTag, "[handleMessage] begin " + msgNames[msg.what]);
                switch (msg.what) {
                    case MSG_QUIT_WORKER_THREAD:
                        workerThread.quit();
                        break;
                    default:
                        break;
                }
                Logger.info(startingAdTag, "[handleMessage] end " + msgNames[msg.what]);
            }
        };

        jsClient = new StartingAdJsClient(context);
        jsClient.setOnResponseListener(new OnResponseListener() {
            @Override
            public final void onResponse(Object response) {
                // A null response leaves adInfo null, which MSG_COMPLETE_LOADING_AD treats as a
                // parse failure. Posting the message moves the rest of the work onto mainHandler's
                // thread.
                adInfo = (StartingAdData) response;
                mainHandler.sendEmptyMessage(MSG_COMPLETE_LOADING_AD);
            }
        });

        // Both messages are queued at construction, so the five-second window covers the fetch as
        // well as the image download.
        mainHandler.sendEmptyMessage(MSG_GET_AD_DATA);
        mainHandler.sendEmptyMessageDelayed(MSG_CHECK_TIMEOUT, TIMEOUT_MILLIS);
    }
}
