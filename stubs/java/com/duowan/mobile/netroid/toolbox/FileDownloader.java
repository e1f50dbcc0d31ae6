// Stand-in for Netroid's FileDownloader (com.duowan.mobile.netroid.toolbox): queues file downloads and runs at most
// parallelTaskCount of them at a time on the RequestQueue; each task is steered by its DownloadController.
package com.duowan.mobile.netroid.toolbox;

import java.util.LinkedList;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;

public class FileDownloader {

    private final RequestQueue requestQueue;
    private final int parallelTaskCount;
    private final LinkedList<DownloadController> tasks = new LinkedList<DownloadController>();

    public FileDownloader(RequestQueue requestQueue, int parallelTaskCount) {
        this.requestQueue = requestQueue;
        this.parallelTaskCount = parallelTaskCount;
    }

    /** Queues a download of url into storeFilePath; it starts once fewer than parallelTaskCount tasks run. */
    public DownloadController add(String storeFilePath, String url, Listener<? super Void> listener) {
        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        synchronized (tasks) {
            tasks.add(controller);
        }
        schedule();
        return controller;
    }

    /** Makes the request of one task; override to add headers or other settings. */
    public FileDownloadRequest buildRequest(String url, String storeFile) {
        return new FileDownloadRequest(url, storeFile);
    }

    /** Discards every queued and running task. */
    public void clearAll() {
        DownloadController[] all;
        synchronized (tasks) {
            all = tasks.toArray(new DownloadController[tasks.size()]);
        }
        for (DownloadController controller : all) {
            controller.discard();
        }
    }

    private void schedule() {
        synchronized (tasks) {
            int running = 0;
            for (DownloadController controller : tasks) {
                if (controller.request != null) {
                    running++;
                }
            }
            for (DownloadController controller : tasks) {
                if (running >= parallelTaskCount) {
                    break;
                }
                if (controller.request == null) {
                    controller.start();
                    running++;
                }
            }
        }
    }

    private void remove(DownloadController controller) {
        synchronized (tasks) {
            tasks.remove(controller);
        }
        schedule();
    }

    public class DownloadController {

        private final String storeFilePath;
        private final String url;
        private final Listener<? super Void> listener;
        private FileDownloadRequest request;
        private boolean discarded;

        private DownloadController(String storeFilePath, String url, Listener<? super Void> listener) {
            this.storeFilePath = storeFilePath;
            this.url = url;
            this.listener = listener;
        }

        private void start() {
            request = buildRequest(url, storeFilePath);
            request.setListener(new Listener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    listener.onSuccess(response);
                }

                @Override
                public void onError(NetroidError error) {
                    listener.onError(error);
                }

                @Override
                public void onCancel(boolean isCancel) {
                    listener.onCancel(isCancel);
                }

                @Override
                public void onProgressChange(long fileSize, long downloadedSize) {
                    listener.onProgressChange(fileSize, downloadedSize);
                }

                @Override
                public void onFinish() {
                    listener.onFinish();
                    remove(DownloadController.this);
                }
            });
            if (discarded) {
                request.cancel();
            }
            requestQueue.add(request);
        }

        /** Cancels the task, running or still waiting (its listener gets onCancel, onFinish); false if already discarded. */
        public boolean discard() {
            synchronized (tasks) {
                if (discarded) {
                    return false;
                }
                discarded = true;
                if (request != null) {
                    request.cancel();
                } else {
                    // a waiting task runs at once, canceled, so that its listener hears of it
                    start();
                }
            }
            return true;
        }
    }
}
