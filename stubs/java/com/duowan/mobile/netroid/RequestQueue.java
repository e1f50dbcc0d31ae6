// Stand-in for Netroid's RequestQueue (com.duowan.mobile.netroid): runs requests on a small pool of worker threads
// and hands their callbacks to the main thread.
package com.duowan.mobile.netroid;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.request.FileDownloadRequest;

public class RequestQueue {

    private final ThreadPoolExecutor executor;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final String userAgent;

    public RequestQueue(int threadPoolSize, String userAgent) {
        this.userAgent = userAgent;
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "netroid-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Queues the request; it runs on a worker thread with this queue's User-Agent unless it sets its own. */
    public FileDownloadRequest add(final FileDownloadRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.perform(userAgent, delivery);
            }
        });
        return request;
    }
}
