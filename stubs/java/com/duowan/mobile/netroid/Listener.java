// Stand-in for Netroid's Listener (com.duowan.mobile.netroid): a request's callbacks, all on the main thread.
// A request ends in one of onSuccess, onError, onCancel, followed by onFinish.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    public void onCancel(boolean isCancel) {
    }

    public void onFinish() {
    }

    public void onProgressChange(long fileSize, long downloadedSize) {
    }
}
