// Stand-in for libVLC's EventHandler (VLC for Android): hands the player's events to the registered Handlers
// as Messages whose Bundle holds "event" (the event code) and, for some events, "data".
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventHandler {

    public static final int MediaPlayerBuffering = 259;
    public static final int MediaPlayerPlaying = 260;
    public static final int MediaPlayerPaused = 261;
    public static final int MediaPlayerStopped = 262;

    private static EventHandler instance;

    private final List<Handler> handlers = new ArrayList<Handler>();

    public static synchronized EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /** Posts the event to every registered handler; each handler gets its own copy of data. */
    synchronized void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            Bundle bundle = new Bundle(data);
            bundle.putInt("event", event);
            Message message = Message.obtain(handler);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
