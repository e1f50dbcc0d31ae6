// Stand-in for libVLC's LibVlcException (VLC for Android): the error raised when the player cannot be set up.
package org.videolan.libvlc;

public class LibVlcException extends Exception {

    private static final long serialVersionUID = 1L;

    public LibVlcException(String message) {
        super(message);
    }
}
