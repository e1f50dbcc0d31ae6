package com.selnofen.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnofen.TestHost;
import com.selnofen.ad.js.client.AdJsClient;
import com.selnofen.ad.js.client.PageAdJsClient;
import com.selnofen.media.ThinkoEnvironment;
import com.selnofen.stubs.VendorServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AdControllerJsInterface;
import unnamed.AdInfo;
import unnamed.AdListener;
import unnamed.AppConfig;
import unnamed.BaseJsInterface;
import unnamed.PhoneInfoJsInterface;
import unnamed.StartingAdJsInterface;

/**
 * The splash ad, the word ad, the ad pages' JS bridge and the loading ad on its own, with the page's part done here.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsViewsTest {
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
    private VendorServer server;
    private Application app;
    private Activity activity;
    private final List<String> events = new ArrayList<String>();
    private final AdListener listener = new AdListener() {
        public void onAdShow() {
            events.add("show");
        }

        public void onAdClose() {
            events.add("close");
        }

        public void onAdFailedToLoad() {
            events.add("failed");
        }

        public void onDownloadApp(String url, String name) {
            events.add("download " + url);
        }
    };

    @Before
    public void setUp() {
        server = TestHost.startServer();
        app = TestHost.setUpSdk(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.serve("/splash.png", PNG, "image/png");
    }

    @After
    public void tearDown() throws Exception {
        ThinkoEnvironment.tearDown();
        TestHost.wakeDispatcher(app);
        server.stop();
    }

    /** Runs the main looper for up to the given seconds until the event has come. */
    private boolean await(final String event, int seconds) throws Exception {
        return TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        }, seconds);
    }

    private boolean reported(final String action) throws Exception {
        return TestHost.awaitIdle(new Callable<Boolean>() {
            public Boolean call() {
                return server.getAdReports().toString().contains("a=" + action);
            }
        }, 5);
    }

    /** A splash ad in the host's layout; the controller page loads and answers json. */
    private StartingAdView splash(String json) {
        StartingAdView view = new StartingAdView(activity);
        view.setAdListener(listener);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = view.jsClient;
        assertEquals(AppConfig.getAdJsUrl(), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, AppConfig.getAdJsUrl());
        assertEquals("javascript:AdJsServerController.mainFunction()", shadowOf(page).getLastLoadedUrl());
        if (json != null) {
            ((StartingAdJsInterface) shadowOf(page).getJavascriptInterface("ADJsClientController")).showAds("1", json);
        }
        return view;
    }

    private String splashJson(String image, String durationText) {
        return "[{\"id\":\"s1\",\"sourceId\":\"src=9\",\"imageUrl\":\"" + image + "\",\"durationText\":\"" + durationText
                + "\",\"duration\":3,\"downloadUrl\":\"" + server.url("/app.apk") + "\"}]";
    }

    @Test
    public void splashAdCountsDownClosesAndReportsExposure() throws Exception {
        StartingAdView view = splash(splashJson(server.url("/splash.png"), "0"));
        assertTrue(await("show", 5));
        assertEquals(View.VISIBLE, view.countdownContainer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3", view.countdownText.getText().toString());
        assertFalse(events.contains("close"));
        assertTrue(await("close", 5));
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(reported("adexposure"));
        assertTrue(server.getAdReports().toString().contains("videoid=s1"));
        assertFalse(events.contains("failed"));
    }

    @Test
    public void splashAdSkipAndClick() throws Exception {
        StartingAdView view = splash(splashJson(server.url("/splash.png"), "1"));
        assertTrue(await("show", 5));
        assertEquals(View.VISIBLE, view.skipText.getVisibility());
        view.imageView.performClick();
        assertTrue(events.contains("download " + server.url("/app.apk")));
        assertTrue(reported("adclick"));
        view.skipText.performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(reported("adexposure"));
        await("none", 8);
        assertEquals(1, java.util.Collections.frequency(events, "close"));
    }

    @Test
    public void splashWithoutAdImageOrAnswerFails() throws Exception {
        splash("[]");
        assertTrue(await("failed", 1));
        events.clear();
        splash(splashJson(server.url("/missing.png"), "1"));
        assertTrue(await("failed", 5));
        events.clear();
        StartingAdView late = splash(null);
        assertFalse(await("failed", 4));
        assertTrue(await("failed", 2));
        ((StartingAdJsInterface) shadowOf(late.jsClient).getJavascriptInterface("ADJsClientController")).showAds("1", "[]");
        await("none", 6);
        assertEquals(1, events.size());
    }

    @Test
    public void wordAdLoadsItsPageAndAPageErrorCloses() {
        WordAdView view = new WordAdView(activity);
        view.setAdListener(listener);
        AdInfo info = new AdInfo();
        info.url = server.url("/word.html");
        view.loadAd(info);
        assertEquals(info.url, shadowOf(view.webView).getLastLoadedUrl());
        shadowOf(view.webView).getWebViewClient().onReceivedError(view.webView, -2, "down", info.url);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("[close]", events.toString());
    }

    /** A loading ad in the host's layout, its page loaded. */
    private LoadingAdView loading(int showDuration) {
        LoadingAdView view = new LoadingAdView(activity);
        view.setAdListener(listener);
        activity.setContentView(view);
        AdInfo info = new AdInfo();
        info.url = server.url("/loading.html");
        info.showDuration = showDuration;
        view.loadAd(info);
        return view;
    }

    /** Calls what the ad page calls on the view's dopoolAdInterface. */
    private static void js(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("dopoolAdInterface");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    @Test
    public void loadingAdOfOneSecondShowsThatLongAndAPageErrorFailsOnce() throws Exception {
        LoadingAdView view = loading(1);
        js(view.webView, "show");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[show]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[show, close]", events.toString());
        events.clear();
        view = loading(1);
        shadowOf(view.webView).getWebViewClient().onReceivedError(view.webView, -2, "down", server.url("/loading.html"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void adPageBridgesServeOnlyThePageOfTheAdsOrigin() throws Exception {
        LoadingAdView view = loading(-1);
        WebView web = view.webView;
        BaseJsInterface bridge = (BaseJsInterface) shadowOf(web).getJavascriptInterface("BaseAdInterface");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, server.url("/loading.html?p=2"), null);
        assertTrue(bridge.getPhoneInfo().contains("app_key=test-key"));
        js(web, "dowloadApp", "a.apk", "a");
        client.onPageStarted(web, "http://other.example/page.html", null);
        assertNull(bridge.getPhoneInfo());
        js(web, "dowloadApp", "b.apk", "b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[download a.apk]", events.toString());
    }

    @Test
    public void adPagesBridgeGivesPhoneInfoDataCacheAndInstalledApps() throws Exception {
        AdWebView web = new AdWebView(activity);
        web.loadUrl(server.url("/ad.html"));
        File outside = new File(app.getFilesDir().getParentFile(), "k.txt");
        Files.write(outside.toPath(), "app".getBytes());
        BaseJsInterface[] bridges = {
                (BaseJsInterface) shadowOf(web).getJavascriptInterface("BaseAdInterface"),
                (BaseJsInterface) shadowOf(new PageAdJsClient(activity)).getJavascriptInterface("BaseAdInterface")};
        for (BaseJsInterface bridge : bridges) {
            assertTrue(bridge.getPhoneInfo().contains("app_key=test-key"));
            assertEquals("undefined", bridge.getDataCache("missing"));
            bridge.setDataCache("k", "{\"a\":1}");
            assertEquals("{\"a\":1}", bridge.getDataCache("k"));
            assertTrue(bridge.removeDataCache("k"));
            assertEquals("undefined", bridge.getDataCache("k"));
            assertEquals("undefined", bridge.getDataCache("../k"));
            assertFalse(bridge.removeDataCache("../k"));
            bridge.setDataCache("../k", "page");
        }
        assertEquals("app", new String(Files.readAllBytes(outside.toPath())));
        PhoneInfoJsInterface phone = (PhoneInfoJsInterface) shadowOf(new AdJsClient(activity))
                .getJavascriptInterface("HuDongJSInterface");
        assertTrue(phone.getPhoneInfo().contains("platform=android"));
        AdControllerJsInterface controller = (AdControllerJsInterface) shadowOf(new PageAdJsClient(activity))
                .getJavascriptInterface("ADJsClientController");
        assertTrue(controller.isAppInstalled(app.getPackageName()));
        assertFalse(controller.isAppInstalled("no.such.app"));
    }
}
