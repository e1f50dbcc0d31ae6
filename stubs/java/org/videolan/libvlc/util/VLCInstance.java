// Stand-in for VLC for Android's VLCInstance helper: hands out the one LibVLC of the process, set up for the context.
package org.videolan.libvlc.util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class VLCInstance {

    public static LibVLC getLibVlcInstance(Context context) throws LibVlcException {
        LibVLC instance = LibVLC.getInstance();
        if (!instance.isInitialized()) {
            instance.init(context);
        }
        return instance;
    }
}
