package unnamed;

/**
 * 广告控制页的应答监听器.
 */
public interface OnResponseListener {
    public void onResponse(Object response);
}
