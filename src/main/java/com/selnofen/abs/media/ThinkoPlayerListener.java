package com.selnofen.abs.media;

public interface ThinkoPlayerListener {
    public void onPrepared();

    public boolean onInfo(int what, int extra);

    public boolean onError(int what, int extra);

    public void onBuffer(float percent);

    public void onCompletion();

    public void onNetworkSpeedUpdate(int speed);
}
