// Stand-in for libVLC's LibVLC (VLC for Android, a native player): keeps the settings and the media it is given
// and reports playing, buffering, pause and stop through EventHandler, as the native player does; decodes nothing.
package org.videolan.libvlc;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;

public class LibVLC {

    private static LibVLC instance;

    private boolean initialized;
    private int hardwareAcceleration;
    private boolean videoPlayerActivityCreated;
    private String subtitlesEncoding = "";
    private int aout;
    private int vout;
    private boolean timeStretching;
    private boolean verboseMode;

    private String mrl;
    private boolean playing;
    private boolean paused;
    private Surface surface;
    private IVideoPlayer videoPlayer;

    public static synchronized LibVLC getInstance() {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    /** Restarts the shared instance: stops what it plays and sets it up again with its settings. */
    public static synchronized void restart(Context context) {
        if (instance != null) {
            try {
                instance.destroy();
                instance.init(context);
            } catch (LibVlcException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void init(Context context) throws LibVlcException {
        if (context == null) {
            throw new LibVlcException("no context to set up the player with");
        }
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** Stops playback and forgets the media; init must be called again before the next use. */
    public synchronized void destroy() {
        stop();
        mrl = null;
        initialized = false;
    }

    public void setHardwareAcceleration(int hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public void eventVideoPlayerActivityCreated(boolean created) {
        this.videoPlayerActivityCreated = created;
    }

    public void setSubtitlesEncoding(String subtitlesEncoding) {
        this.subtitlesEncoding = subtitlesEncoding;
    }

    public void setAout(int aout) {
        this.aout = aout;
    }

    public void setVout(int vout) {
        this.vout = vout;
    }

    public void setTimeStretching(boolean timeStretching) {
        this.timeStretching = timeStretching;
    }

    public void setVerboseMode(boolean verboseMode) {
        this.verboseMode = verboseMode;
    }

    public synchronized void attachSurface(Surface surface, IVideoPlayer videoPlayer) {
        this.surface = surface;
        this.videoPlayer = videoPlayer;
    }

    public synchronized void detachSurface() {
        surface = null;
        videoPlayer = null;
    }

    /** Plays the media at mrl: reports Playing, then Buffering at 100 %. */
    public synchronized void playMRL(String mrl) {
        this.mrl = mrl;
        System.out.println("[LibVLC] playing " + mrl);
        playing = true;
        paused = false;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, new Bundle());
        Bundle buffering = new Bundle();
        buffering.putFloat("data", 100f);
        EventHandler.getInstance().callback(EventHandler.MediaPlayerBuffering, buffering);
    }

    /** Resumes after pause, or plays the last media again after stop. */
    public synchronized void play() {
        if (mrl == null || playing) {
            return;
        }
        if (paused) {
            playing = true;
            paused = false;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying, new Bundle());
        } else {
            playMRL(mrl);
        }
    }

    public synchronized void pause() {
        if (playing) {
            playing = false;
            paused = true;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused, new Bundle());
        }
    }

    public synchronized void stop() {
        if (playing || paused) {
            playing = false;
            paused = false;
            EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped, new Bundle());
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }
}
