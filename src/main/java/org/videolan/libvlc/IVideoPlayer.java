package org.videolan.libvlc;

import android.view.Surface;

/**
 * Callbacks from the player for surface layout, surface setup and hardware acceleration errors.
 */
public interface IVideoPlayer {

    /**
     * Sets the layout of the video surface
     */
    public void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);

    /**
     * Configures the given surface
     */
    public int configureSurface(Surface surface, int width, int height, int hal);

    /**
     * Called on a hardware acceleration error
     */
    public void eventHardwareAccelerationError();
}
