package com.selnofen.abs.media;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 播放器View的基类: 具体播放器实现播放控制, 基类把播放事件交给监听者.
 */
public abstract class AbsractPlayerView extends RelativeLayout {

    protected Context playerContext;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private ThinkoPlayerListener playerListener;

    public interface OnPreparedListener {
        public void onPrepared();
    }

    public interface OnCompletionListener {
        public void onCompletion();
    }

    public interface OnErrorListener {
        public void onError(int what, int extra);
    }

    public AbsractPlayerView(Context context) {
        super(context);
        playerContext = context;
    }

    public abstract void setMediaType(int mediaType);

    public abstract void setDataSource(String dataSource);

    public abstract void setPlayerSize(float width, float height, float x, float y);

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract boolean isPlaying();

    public abstract void release();

    public abstract void setUserAgent(String userAgent);

    public abstract void setLastPos(int lastPos);

    /**
     * 播放url
     */
    public void play(String url) {
        setDataSource(url);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setPlayerListener(ThinkoPlayerListener listener) {
        playerListener = listener;
    }

    protected void onPrepared() {
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
        if (playerListener != null) {
            playerListener.onPrepared();
        }
    }

    protected void onCompletion() {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion();
        }
        if (playerListener != null) {
            playerListener.onCompletion();
        }
    }

    protected void onBuffer(float percent) {
        if (playerListener != null) {
            playerListener.onBuffer(percent);
        }
    }

    protected void onInfo(int what, int extra) {
        if (playerListener != null) {
            playerListener.onInfo(what, extra);
        }
    }

    protected void onError(int what, int extra) {
        if (onErrorListener != null) {
            onErrorListener.onError(what, extra);
        }
        if (playerListener != null) {
            playerListener.onError(what, extra);
        }
    }
}
