package com.selnofen.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selnofen.TestHost;
import com.selnofen.stubs.VendorServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AdVideoDownloader;
import unnamed.AppConfig;

/** The app download from a page and the video-ad pre-download. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDownloadTest {
    private static final String APK = "application/vnd.android.package-archive";
    private VendorServer server;
    private Application app;
    private final byte[] apk = new byte[40000];
    private final List<String> ranges = new ArrayList<String>();
    private HttpServer files;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        server = VendorServer.start();
        AppConfig.statisticsUrl = server.url("/stats");
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
    }

    @After
    public void tearDown() throws Exception {
        TestHost.releaseTracker(handler);
        TestHost.wakeDispatcher(app);
        if (files != null) {
            files.stop(0);
        }
        server.stop();
    }

    /** The page's download of url+name, as CustomWebView's DownloadListener gets it; waits for its last event. */
    private File download(String url, String name, final String lastEvent) throws Exception {
        CustomWebView view = new CustomWebView(app);
        shadowOf(view).getDownloadListener().onDownloadStart(url + name, "ua", null, APK, apk.length);
        TestHost.awaitIdle(new Callable<Boolean>() {
            public Boolean call() {
                return server.getStatisticsEvents().toString().contains(lastEvent);
            }
        }, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getStatisticsEvents().toString().contains("\"eventid\":\"" + lastEvent));
        return new File(app.getFilesDir(), name);
    }

    private static byte[] read(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] data = new byte[(int) in.length()];
        in.readFully(data);
        in.close();
        return data;
    }

    private void assertInstallAsked(File file) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals(APK, install.getType());
    }

    /** A loopback file server whose HEAD declares a length (resuming rests on it); GET honours Range. */
    private String files(final byte[] body, final int declared) throws IOException {
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(declared));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    ranges.add(range);
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                    exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                    exchange.getResponseBody().write(body, from, body.length - from);
                }
                exchange.close();
            }
        });
        files.start();
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/app/";
    }

    @Test
    public void apkIsDownloadedNotifiedAndInstalled() throws Exception {
        server.serve("/app/demo.apk", apk, APK);
        File file = download(server.url("/app/"), "demo.apk", "download_success");
        assertArrayEquals(apk, read(file));
        assertTrue(ShadowToast.showedToast("demo开始下载了呢") && ShadowToast.showedToast("demo下载完成"));
        assertInstallAsked(file);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void apkAlreadyThereInstallsAtOnce() throws Exception {
        File file = new File(app.getFilesDir(), "present.apk");
        new FileOutputStream(file).close();
        shadowOf(new CustomWebView(app)).getDownloadListener().onDownloadStart(server.url("/app/present.apk"), "ua",
                null, APK, 0);
        assertInstallAsked(file);
        assertNull(server.getHeaders("/app/present.apk"));
    }

    @Test
    public void pageGivenNameWithParentPartsStaysInTheDownloadFolder() throws Exception {
        server.serve("/app/demo.apk", apk, APK);
        CustomWebView view = new CustomWebView(app);
        ((unnamed.JsBridge) shadowOf(view).getJavascriptInterface("thinkoAdInterface"))
                .postMessage(server.url("/app/demo.apk"), "../demo.apk");
        TestHost.awaitIdle(new Callable<Boolean>() {
            public Boolean call() {
                return server.getStatisticsEvents().toString().contains("download_");
            }
        }, 10);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(app.getFilesDir(), "demo.apk");
        assertArrayEquals(apk, read(file));
        assertInstallAsked(file);
    }

    @Test
    public void bridgeAnswersOnlyPagesOfTheLoadedOrigin() throws Exception {
        File file = new File(app.getFilesDir(), "present.apk");
        new FileOutputStream(file).close();
        CustomWebView view = new CustomWebView(app);
        unnamed.JsBridge bridge = (unnamed.JsBridge) shadowOf(view).getJavascriptInterface("thinkoAdInterface");
        view.loadUrl(server.url("/ad.html"));
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Ad");
        bridge.postMessage(server.url("/app/present.apk"), "present.apk");
        assertInstallAsked(file);
        // the user follows a link to a page of another origin
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/page.html");
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Other");
        bridge.postMessage(server.url("/app/present.apk"), "present.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        String url = files(apk, apk.length);
        byte[] header = new byte[256];
        Arrays.fill(header, (byte) ' ');
        String name = "demo.apk.tmp";
        System.arraycopy("Acmeco Downloader".getBytes("UTF-8"), 0, header, 0, 17);
        header[17] = (byte) name.length();
        System.arraycopy(name.getBytes("UTF-8"), 0, header, 18, name.length());
        for (int i = 0; i < 4; i++) {
            header[252 + i] = (byte) (apk.length >> (24 - 8 * i));
        }
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name));
        out.write(header);
        out.write(apk, 0, 10000);
        out.close();
        File file = download(url, "demo.apk", "download_success");
        assertEquals(Arrays.asList("bytes=10000-40000"), ranges);
        assertArrayEquals(apk, read(file));
    }

    @Test
    public void sizeMismatchIsAnError() throws Exception {
        File file = download(files(apk, apk.length + 100), "demo.apk", "download_faild");
        assertTrue(ShadowToast.showedToast("demo下载失败!"));
        assertFalse(file.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingApkLeavesNoFile() throws Exception {
        File file = download(server.url("/app/"), "gone.apk", "download_faild");
        assertFalse(file.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void partFileIsPrivateForAHostTargetingNougat() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 24; // world-readable files throw a SecurityException from N on
        download(files(apk, apk.length + 100), "demo.apk", "download_faild");
        assertTrue(new File(app.getFilesDir(), "demo.apk.tmp").length() > 256);
    }

    @Test
    public void videoAdLandsInTheVideoCache() throws Exception {
        TestHost.hostKey("key1");
        AppConfig.channelListUrl = server.url("/channels");
        AppConfig.pushUrl = server.url("/push");
        server.serve("/video/ad1.mp4", apk, "video/mp4");
        ThinkoEnvironment.setUp(app);
        try {
            new AdVideoDownloader(server.url("/video/ad1.mp4"), "ad1.mp4").download();
            final File video = new File(ThinkoEnvironment.getVideoCachePath(), "ad1.mp4");
            TestHost.awaitIdle(new Callable<Boolean>() {
                public Boolean call() {
                    return video.length() == apk.length;
                }
            }, 5);
            assertArrayEquals(apk, read(video));
        } finally {
            ThinkoEnvironment.tearDown();
        }
    }
}
