package unnamed;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * SDK的Volley请求队列, 记住应用的上下文.
 */
public class HttpRequestQueue extends RequestQueue {
    private static final int DEFAULT_POOL_SIZE = 4;

    public Context context;

    /**
     * @param poolSize 网络线程数, 0 表示默认的线程数
     */
    public HttpRequestQueue(Cache cache, Network network, byte poolSize) {
        super(cache, network, poolSize > 0 ? poolSize : DEFAULT_POOL_SIZE);
    }
}
