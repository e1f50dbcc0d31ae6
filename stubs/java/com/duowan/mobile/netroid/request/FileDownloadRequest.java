// Stand-in for Netroid's FileDownloadRequest (com.duowan.mobile.netroid.request): downloads a url into a store file
// through HttpURLConnection, into "<store file>.tmp" first, resuming a left temporary file with a Range header.
package com.duowan.mobile.netroid.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import android.os.Handler;
import android.os.SystemClock;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

public class FileDownloadRequest {

    private static final long PROGRESS_INTERVAL_MS = 200;

    private final String url;
    private final File storeFile;
    private final File temporaryFile;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Listener<? super Void> listener;
    private volatile boolean canceled;

    public FileDownloadRequest(String url, String storeFile) {
        this.url = url;
        this.storeFile = new File(storeFile);
        this.temporaryFile = new File(storeFile + ".tmp");
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Called on the worker thread just before the connection opens: asks for the rest of a partial download. */
    public void prepare() {
        if (temporaryFile.length() > 0) {
            addHeader("Range", "bytes=" + temporaryFile.length() + "-");
        }
    }

    public void setListener(Listener<? super Void> listener) {
        this.listener = listener;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Runs the download on the calling (worker) thread; the listener hears of it through delivery. */
    public void perform(String userAgent, Handler delivery) {
        NetroidError error = null;
        HttpURLConnection connection = null;
        try {
            if (!canceled) {
                prepare();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new NetroidError("HTTP " + status + " for " + url);
                }
                boolean append = status == HttpURLConnection.HTTP_PARTIAL;
                long downloaded = append ? temporaryFile.length() : 0;
                long length = connection.getContentLength();
                long fileSize = length >= 0 ? downloaded + length : -1;
                File dir = storeFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(temporaryFile, append);
                try {
                    byte[] buffer = new byte[8192];
                    long lastProgress = 0;
                    int n;
                    while (!canceled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long now = SystemClock.uptimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            postProgress(delivery, fileSize, downloaded);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!canceled) {
                    postProgress(delivery, fileSize, downloaded);
                    if (!temporaryFile.renameTo(storeFile)) {
                        throw new NetroidError("cannot move " + temporaryFile + " to " + storeFile);
                    }
                }
            }
        } catch (NetroidError e) {
            error = e;
        } catch (Exception e) {
            error = new NetroidError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final NetroidError failure = error;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (canceled) {
                    listener.onCancel(true);
                } else if (failure != null) {
                    listener.onError(failure);
                } else {
                    listener.onSuccess(null);
                }
                listener.onFinish();
            }
        });
    }

    private void postProgress(Handler delivery, final long fileSize, final long downloaded) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !canceled) {
                    listener.onProgressChange(fileSize, downloaded);
                }
            }
        });
    }
}
