/*
 * Plays media through libVLC inside a SurfaceView that fills the view. It exposes the
 * AbsractPlayerView controls as thin calls that do nothing once libVlc is null. The constructor
 * configures the libVLC instance from VLCInstance and adds eventHandler to libVLC's EventHandler
 * singleton, where playback events become onBuffer, onInfo, onPrepared, onCompletion and onError
 * calls via the playerState codes. As the IVideoPlayer, the view receives surface sizes in
 * setSurfaceLayout, which queues a resize on surfaceSizeHandler; surfaceCreated and
 * surfaceDestroyed attach and detach the drawing surface. release undoes this setup and leaves the
 * object inert.
 */
package com.selnofen.media;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selnofen.abs.media.AbsractPlayerView;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.util.VLCInstance;

/**
 * 使用libvlc实现的播放器View
 */
public class VlcMediaPlayer extends AbsractPlayerView implements SurfaceHolder.Callback, IVideoPlayer {

    /**
     * Surface buffer size, visible video size and sample aspect ratio as last passed to
     * setSurfaceLayout; they stay 0 until then, and the resize handler treats that as nothing to
     * do.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private int videoHeight;
    private int videoWidth;
    private int sarNumerator;
    private int sarDenominator;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVlc;
    // 最近一次播放事件对应的状态码
    private int playerState = 0;
    /**
     * True from a BUFFERING_START report until the next buffer value above 99, so START is sent
     * once per dip.
     */
    private boolean buffering = false;

    public VlcMediaPlayer(Context context) {
        super(context);

        surfaceView = new SurfaceView(context);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(surfaceView, fp);

        // A LibVlcException leaves libVlc null, so every player method below does nothing and the
        // event handler is never registered.
        try {
            libVlc = VLCInstance.getLibVlcInstance(playerContext);
            // 设置硬件加速
            libVlc.setHardwareAcceleration(0);
            // 告诉libvlc，我们的UI显示是启用与否, 激活或取消视频相关功能
            libVlc.eventVideoPlayerActivityCreated(true);
            // 不使用字幕编码
            libVlc.setSubtitlesEncoding("");
            // 设置音频输出
            libVlc.setAout(1);
            // 音频拉伸以匹配新的帧率
            libVlc.setTimeStretching(true);
            libVlc.setVerboseMode(true);
            if(LibVlcUtil.isGingerbreadOrLater()) {
                // 根据Android版本选择视频输出
                libVlc.setVout(2);
            } else {
                libVlc.setVout(0);
            }
            LibVLC.restart(playerContext);
            // Undone only in release, which removes the handler before destroying libVLC.
            EventHandler.getInstance().addHandler(eventHandler);

            surfaceView.setKeepScreenOn(true);
        } catch (final LibVlcException e) {
            e.printStackTrace();
            Toast.makeText(playerContext, "Error creating player!", Toast.LENGTH_LONG).show();
            libVlc = null;
        }
    }

    @Override
    public void setMediaType(int mediaType) {

    }

    @Override
    public final void setDataSource(String dataSource) {
        if (libVlc != null) {
            libVlc.playMRL(dataSource);
        }
    }

    @Override
    public void setPlayerSize(float width, float height, float x, float y) {

    }

    @Override
    public final void start() {
        if (libVlc != null) {
            libVlc.play();
        }
    }

    @Override
    public final void pause() {
        if (libVlc != null) {
            libVlc.pause();
        }
    }

    @Override
    public final void stop() {
        if (libVlc != null) {
            libVlc.stop();
        }
    }

    @Override
    public final boolean isPlaying() {
        if (libVlc != null) {
            return libVlc.isPlaying();
        }
        return false;
    }

    @Override
    public final void release() {
        // Order: switch libVLC's video activity off, stop receiving events, detach the surface,
        // then destroy. Nulling surfaceHolder makes any later resize skip setFixedSize.
        if (libVlc != null) {

            // 告诉libvlc，我们的UI没显示，抑制激活或取消视频相关功能
            libVlc.eventVideoPlayerActivityCreated(false);
            EventHandler.getInstance().removeHandler(eventHandler);
            libVlc.detachSurface();
            libVlc.destroy();
            libVlc = null;
            surfaceHolder = null;
        }
    }

    @Override
    public void setUserAgent(String userAgent) {

    }

    @Override
    public void setLastPos(int lastPos) {

    }

    /**
     * IVideoPlayer callback that only stores the sizes and posts a message to surfaceSizeHandler,
     * which runs on the looper of the thread that built this view. Removing pending messages first
     * folds several quick calls into one resize that uses the latest values.
     */
    public void setSurfaceLayout(int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.videoWidth = visibleWidth;
        this.videoHeight = visibleHeight;
        this.sarNumerator = sarNum;
        this.sarDenominator = sarDen;
        surfaceSizeHandler.removeMessages(CHANGE_SURFACE_SIZE);
        surfaceSizeHandler.sendEmptyMessage(CHANGE_SURFACE_SIZE);
    }

    /**
     * Returns -1 on ICS or later or for a null surface, 0 when either dimension is 0, and
     * otherwise applies the format (if hal is nonzero) and the fixed size and returns 1.
     */
    public int configureSurface(Surface surface, int width, int height, int hal) {
        if (LibVlcUtil.isICSOrLater() || surface == null)
            return -1;

        if (width * height == 0)
            return 0;

        if (hal != 0)
            surfaceHolder.setFormat(hal);
        surfaceHolder.setFixedSize(width, height);

        return 1;
    }

    public void eventHardwareAccelerationError() { }

    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null)
                return;

            switch (msg.getData().getInt("event")) {
                case 258:
                    playerState = 100;
                    break;
                case EventHandler.MediaPlayerBuffering:
                    // Each buffering value is passed to onBuffer before the state checks, which
                    // compare it against 1 and 99.
                    float bufferCache = msg.getData().getFloat("data");
                    VlcMediaPlayer.this.onBuffer(bufferCache);
                    // Example after Playing (101): 0.5 reports BUFFERING_START and sets buffering,
                    // then 100 calls onPrepared, moves to 102 and sends BUFFERING_END. Every value
                    // above 99 sends BUFFERING_END, whether or not START was sent.
                    if (bufferCache < 1.0f && !buffering) {
                        buffering = true;
                        VlcMediaPlayer.this.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                    }
                    if (bufferCache > 99) {
                        if (playerState == 101) {
                            VlcMediaPlayer.this.onPrepared();
                            // prepared once: a later full buffer is a rebuffer, not a new start
                            playerState = 102;
                        }
                        VlcMediaPlayer.this.onInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                        buffering = false;
                    }
                    break;
                case EventHandler.MediaPlayerPlaying:
                    // Every Playing event sets 101 again, so the next buffer value above 99 after
                    // it reaches onPrepared again.
                    playerState = 101;
                    break;
                case EventHandler.MediaPlayerPaused:
                    playerState = 103;
                    break;
                case EventHandler.MediaPlayerStopped:
                    playerState = 0;
                    // Stopped clears the state and is reported to the base class as completion.
                    VlcMediaPlayer.this.onCompletion();
                    break;
                case 265:
                    break;
                case 266:
                    Log.e("VlcMediaPlayer", "MediaPlayerEncounteredError");
                    float error = msg.getData().getFloat("data");
                    Log.e("VlcMediaPlayer", "error:" + error);
                    // Reported with what 1 and the truncated "data" float as the extra.
                    VlcMediaPlayer.this.onError(1, (int) error);
                    break;
                case 267:
                    playerState = 102;
                    break;
                case 268:
                    playerState = 102;
                    break;
                case 1000:
                    Log.e("VlcMediaPlayer", "handleHardwareAccelerationError");
                    break;
                case 12288:
                    break;
                default:
            }
        }
    };

    /**
     * Only message code surfaceSizeHandler handles; setSurfaceLayout removes any pending copy and
     * sends it again.
     */
    private final int CHANGE_SURFACE_SIZE = 10000;
    // 3: 保持显示区域大小不变
    private int aspectMode = 3;
    private Handler surfaceSizeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case CHANGE_SURFACE_SIZE: {
                    Log.e("VlcMediaPlayer", " changeSurfaceSize");
                    // Skips until setSurfaceLayout has supplied a real buffer size.
                    if (surfaceWidth * surfaceHeight <= 1)
                        break;

                    // get screen size
                    int dw = ((Activity) playerContext).getWindow().getDecorView().getWidth();
                    int dh = ((Activity) playerContext).getWindow().getDecorView().getHeight();

                    // compute the aspect ratio
                    double ar, vw;
                    // Sample aspect ratio. vw is the video width in square pixels, so 720 wide
                    // with a 4:3 ratio gives 960.
                    double density = (double) sarNumerator / sarDenominator;
                    if (density == 1.0) {
                        vw = videoWidth;
                        ar = (double) videoWidth / (double) videoHeight;
                    } else {
                        vw = videoWidth * density;
                        ar = vw / videoHeight;
                    }

                    // compute the display aspect ratio
                    double dar = (double) dw / (double) dh;

                    // Mode 3, the starting value, falls to default and keeps the decor view's
                    // size. Mode 0 example: a 1080x1920 decor view and 1280x720 square-pixel video
                    // give ar 1.778 and dar 0.5625, so dh becomes 1080 / 1.778 = 607 and the frame
                    // letterboxes.
                    switch (aspectMode) {
                        case 0: // 完整显示在屏幕内
                            if (dar < ar)
                                dh = (int) (dw / ar);
                            else
                                dw = (int) (dh * ar);
                            break;
                        case 1: // 按宽度适配
                            dh = (int) (dw / ar);
                            break;
                        case 2: // 按高度适配
                            dw = (int) (dh * ar);
                            break;
                        case 4: // 16:9
                            if (dar < 16.0 / 9.0)
                                dh = (int) (dw / (16.0 / 9.0));
                            else
                                dw = (int) (dh * (16.0 / 9.0));
                            break;
                        case 5: // 4:3
                            if (dar < 4.0 / 3.0)
                                dh = (int) (dw / (4.0 / 3.0));
                            else
                                dw = (int) (dh * (4.0 / 3.0));
                            break;
                        case 6: // 视频原始大小
                            dh = videoHeight;
                            dw = (int) vw;
                            break;
                        default:
                            break;
                    }
                    if (surfaceHolder != null) {// 设置surface宽和高
                        // The buffer keeps the size libVLC reported; only the view's layout box
                        // changes below.
                        surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
                    }
                    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                    lp.width = dw;
                    lp.height = dh;
                    // The visible video is a videoWidth by videoHeight region of a surfaceWidth by
                    // surfaceHeight buffer. The view is stretched by the buffer-to-visible ratio
                    // so the visible part spans dw by dh: dw 1080, buffer 1296 and visible 1280
                    // give 1093.
                    lp.width = dw * surfaceWidth / videoWidth;
                    lp.height = dh * surfaceHeight / videoHeight;
                    surfaceView.setLayoutParams(lp);
                    surfaceView.invalidate();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (libVlc != null) {
            // Keeps the current holder and hands its surface to libVLC, with this view as the
            // IVideoPlayer that receives size callbacks.
            this.surfaceHolder = surfaceHolder;
            libVlc.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (libVlc != null) {
            // Detaches before the surface is torn down, so libVLC no longer holds it;
            // surfaceCreated attaches the next one.
            libVlc.detachSurface();
        }
    }
}
