package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.selnofen.ad.PageAdView;
import com.selnofen.ad.js.client.PageAdJsClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 播放页广告管理: 加载广告控制页, 把广告请求交给它, 把它的应答交给监听器.
 */
public class PageAdManager {
    private static final String TAG = PageAdManager.class.getSimpleName();
    /** 控制页应答的超时时间 */
    private static final long TIMEOUT_MILLIS = 5000L;

    public interface Listener {
        void onReceiveData(HashMap<String, AdInfo> dataSet);

        void onFailedToReceiveData();
    }

    private Context context;
    private Handler handler;
    private PageAdJsClient jsClient;
    private Listener listener;
    private boolean pageLoaded;
    /** 超时已通知失败: 控制页迟到的那一次应答丢弃, 之后的应答照常交给监听器 */
    private boolean timedOut;
    private ArrayList<AdRequest> pendingRequests = new ArrayList<AdRequest>();
    private ArrayList<PageAdView> views = new ArrayList<PageAdView>();
    private long startTime;

    public PageAdManager(Context context) {
        this.context = context;
        handler = new Handler();
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 加载广告控制页, 超时未应答时通知失败.
     */
    public final void start() {
        Logger.debug(TAG, "[start]");
        startTime = SystemClock.elapsedRealtime();
        jsClient = new PageAdJsClient(context);
        jsClient.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(final Object response) {
                // called on the page's JavaScript thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResponse(response);
                    }
                });
            }
        });
        jsClient.loadWithListener(new PageAdJsClient.PageFinishListener() {
            @Override
            public void onFinished(String date) {
                Logger.debug(TAG, "[onFinished] date:" + date);
                pageLoaded = true;
                for (AdRequest request : pendingRequests) {
                    sendRequest(request);
                }
                pendingRequests.clear();
            }
        });
        handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
    }

    public final void addPageRequest(AdRequest request) {
        addRequest(request);
    }

    public final void addBannerRequest(AdRequest request) {
        addRequest(request);
    }

    private void addRequest(AdRequest request) {
        if (pageLoaded) {
            sendRequest(request);
        } else {
            pendingRequests.add(request);
        }
    }

    private void sendRequest(AdRequest request) {
        if (jsClient != null) {
            String script = "javascript:AdJsServerController.mainFunction(" + request.toJson() + ")";
            Logger.debug(TAG, "[sendRequest] " + script);
            jsClient.loadUrl(script);
        }
    }

    private void handleResponse(Object response) {
        handler.removeCallbacks(timeoutRunnable);
        if (timedOut) {
            timedOut = false;
            return;
        }
        if (listener == null) {
            return;
        }
        HashMap<String, AdInfo> dataSet = new HashMap<String, AdInfo>();
        if (response instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) response).entrySet()) {
                dataSet.put((String) entry.getKey(), (AdInfo) entry.getValue());
            }
        }
        if (dataSet.isEmpty()) {
            listener.onFailedToReceiveData();
        } else {
            listener.onReceiveData(dataSet);
        }
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(TAG, "[timeout]");
            timedOut = true;
            if (listener != null) {
                listener.onFailedToReceiveData();
            }
        }
    };

    /**
     * 从start()到现在的毫秒数
     */
    public final long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public final void registerView(PageAdView view) {
        views.add(view);
    }

    /**
     * 释放控制页和登记的广告视图
     */
    public final void destroy() {
        Logger.debug(TAG, "[destroy]");
        handler.removeCallbacksAndMessages(null);
        listener = null;
        for (PageAdView view : views) {
            view.destroyAd();
        }
        views.clear();
        if (jsClient != null) {
            jsClient.destroy();
            jsClient = null;
        }
    }
}
