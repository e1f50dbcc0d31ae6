package com.selnofen.media;

import static com.selnofen.TestHost.await;
import static com.selnofen.TestHost.child;
import static com.selnofen.TestHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.selnofen.TestHost;
import com.selnofen.abs.media.ThinkoPlayerListener;
import com.selnofen.stubs.VendorServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;

import unnamed.AdConfig;
import unnamed.AdControllerJsInterface;
import unnamed.AdInfo;
import unnamed.AdRequest;
import unnamed.AppConfig;
import unnamed.ChannelManager;
import unnamed.IvaAdInfo;
import unnamed.PageAdManager;
import unnamed.VideoAdInfo;

/** The pre-roll video ad, the loading ad, the banner ad and the in-app web page inside ThinkoPlayerView. */
@RunWith(RobolectricTestRunner.class)
public class AdsPlayerTest {
    private static final String CHANNEL = "http://media.vendor.example/live/sports2.m3u8";
    private VendorServer server;
    private Application app;
    private Activity activity;
    private ThinkoPlayerView player;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        app = TestHost.setUpSdk(server);
        AdConfig.hdtUrl = server.url("/hdt?");
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return ChannelManager.getInstance(app).getChannelById(2) != null;
            }
        }, 10));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new ThinkoPlayerView(activity);
        activity.setContentView(player);
        player.setPlayerListener(new ThinkoPlayerListener() {
            public void onPrepared() {
                events.add("prepared " + mrl());
            }

            public boolean onInfo(int what, int extra) {
                return false;
            }

            public boolean onError(int what, int extra) {
                return false;
            }

            public void onBuffer(float percent) {
            }

            public void onCompletion() {
            }

            public void onNetworkSpeedUpdate(int speed) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        ThinkoEnvironment.tearDown();
        TestHost.wakeDispatcher(app);
        server.stop();
    }

    private boolean prepared(final String url, int seconds) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("prepared " + url);
            }
        }, seconds);
    }

    private boolean reported(final String text) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return server.getAdReports().toString().contains(text);
            }
        }, 5);
    }

    private static String mrl() {
        try {
            return (String) field(LibVLC.getInstance(), "mrl");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls what an ad page calls on the JS interface registered under name. */
    private static Object js(WebView view, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private ThinkoPlayerAdView adView() {
        return child(player, ThinkoPlayerAdView.class);
    }

    /** Plays channel 2; the controller page loads (the fullscreen request goes to it) and answers json. */
    private void play(String json) throws Exception {
        player.prepareToPlay(2);
        WebView page = (WebView) field(adView().pageAdManager, "jsClient");
        shadowOf(page).getWebViewClient().onPageFinished(page, AppConfig.getAdJsUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"positions\":[\"fullscreen\"]"));
        showAds(json);
    }

    private void showAds(String json) throws Exception {
        WebView page = (WebView) field(adView().pageAdManager, "jsClient");
        ((AdControllerJsInterface) shadowOf(page).getJavascriptInterface("ADJsClientController")).showAds("1", json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The in-app page an ad opened shows url; its close button dismisses it. */
    private void closeWebpage(String url) {
        HorizontalWebpage webpage = child(adView(), HorizontalWebpage.class);
        assertEquals(url, shadowOf(child(webpage, CustomWebView.class)).getLastLoadedUrl());
        webpage.getChildAt(2).performClick();
        assertNull(child(adView(), HorizontalWebpage.class));
    }

    @Test
    public void preRollVideoAdPlaysWithOverlayDetailsAndSkip() throws Exception {
        server.serve("/ad.mp4", new byte[1024], "video/mp4");
        String landing = server.url("/landing.html");
        play("[{\"type\":\"pre_video\",\"id\":\"v1\",\"videoUrl\":\"" + server.url("/ad.mp4") + "\",\"clickUrl\":\""
                + landing + "\",\"reportId\":\"rid=7\",\"countdownSeconds\":15,\"skipDelay\":5,\"title\":\"Shop\","
                + "\"description\":\"more\"}]");
        assertTrue(prepared(server.url("/ad.mp4"), 5));
        VideoAdOverlayView overlay = child(adView(), VideoAdOverlayView.class);
        assertEquals(View.VISIBLE, overlay.countdownText.getVisibility());
        assertTrue(reported("a=adexposure"));
        assertTrue(server.getAdReports().toString().contains("rid=7"));

        overlay.findViewWithTag(VideoAdOverlayView.ON_CLICK_DETAILS).performClick();
        assertTrue(reported("a=adclick"));
        assertFalse(LibVLC.getInstance().isPlaying());
        closeWebpage(landing);
        assertTrue(LibVLC.getInstance().isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, overlay.skipButton.getVisibility());
        overlay.skipButton.performClick();
        assertTrue(prepared(CHANNEL, 5));
        assertNull(child(adView(), VideoAdOverlayView.class));
    }

    @Test
    public void overlayOffersSkipAfterItsFirstSecondsOnlyWhenAllowed() {
        for (int skipDelay = 0; skipDelay < 2; skipDelay++) {
            VideoAdOverlayView overlay = new VideoAdOverlayView(activity);
            VideoAdInfo info = new VideoAdInfo();
            info.countdownSeconds = 15;
            info.skipDelay = skipDelay;
            overlay.setAdInfo(info);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(View.GONE, overlay.skipButton.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(skipDelay > 0 ? View.VISIBLE : View.GONE, overlay.skipButton.getVisibility());
            overlay.cancelTimer();
        }
    }

    @Test
    public void inAppPageOpensEarlierPagesAgainAndGrantsNoLocation() {
        HorizontalWebpage webpage = new HorizontalWebpage(activity);
        CustomWebView view = child(webpage, CustomWebView.class);
        webpage.loadPage(server.url("/a.html"), "A");
        for (String page : new String[] {"/b.html", "/c.html", "/b.html"}) {
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url(page));
        }
        assertEquals(server.url("/b.html"), shadowOf(view).getLastLoadedUrl());

        final List<Boolean> granted = new ArrayList<Boolean>();
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example",
                new android.webkit.GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        granted.add(allow || retain);
                    }
                });
        assertEquals("[false]", granted.toString());
    }

    @Test
    public void loadingAdShowsForItsDurationThenTheChannelPlays() throws Exception {
        String url = server.url("/loading.html");
        play("[{\"type\":\"pre_image\",\"id\":\"l1\",\"url\":\"" + url + "\",\"showDuration\":2}]");
        WebView page = (WebView) field(adView().loadingAdView, "webView");
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        js(page, "dopoolAdInterface", "show");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView().loadingAdView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(events.isEmpty());
        assertEquals(View.VISIBLE, adView().loadingAdView.getVisibility());
        assertTrue(prepared(CHANNEL, 5));
        assertEquals(View.GONE, adView().loadingAdView.getVisibility());

        js(page, "dopoolAdInterface", "back");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingAdNotShownWithinASecondIsDismissed() throws Exception {
        play("[{\"type\":\"pre_image\",\"id\":\"l2\",\"url\":\"" + server.url("/loading.html") + "\"}]");
        assertTrue(prepared(CHANNEL, 3));
        assertEquals(View.GONE, adView().loadingAdView.getVisibility());
    }

    @Test
    public void bannerAdShowsOpensAPageAndGetsTheExchangeData() throws Exception {
        play("[]");
        assertTrue(prepared(CHANNEL, 5));
        WebView page = (WebView) field(adView().pageAdManager, "jsClient");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"positions\":[\"banner\"]"));
        String url = server.url("/banner.html");
        showAds("[{\"type\":\"banner\",\"id\":\"b1\",\"url\":\"" + url + "\"}]");
        final WebView banner = (WebView) field(adView().bannerAdView, "webView");
        assertEquals(url, shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, adView().bannerAdView.getVisibility());
        js(banner, "dopoolAdInterface", "show");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adView().bannerAdView.getVisibility());

        final Object[] hdt = new Object[1];
        Thread pageThread = new Thread(new Runnable() {
            public void run() {
                try {
                    hdt[0] = js(banner, "dopoolAdInterface", "getHdtData");
                } catch (Exception e) {
                    hdt[0] = e;
                }
            }
        });
        pageThread.start();
        while (pageThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(hdt[0]).contains("\"id\":\"hdt-1\""));
        assertTrue(server.getRequests().toString().contains("GET /hdt?id=YOUR_PUBLISHER_ID"));

        js(banner, "dopoolAdInterface", "openNewTablet", "Page", server.url("/page.html"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        closeWebpage(server.url("/page.html"));
        js(banner, "dopoolAdInterface", "hide");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, adView().bannerAdView.getVisibility());
    }

    @Test
    public void pageAnswersReachTheListenerByTypeAndFailuresWithoutDataOrInTime() throws Exception {
        final List<Object> got = new ArrayList<Object>();
        PageAdManager.Listener listener = new PageAdManager.Listener() {
            public void onReceiveData(HashMap<String, AdInfo> dataSet) {
                got.add(dataSet);
            }

            public void onFailedToReceiveData() {
                got.add("failed");
            }
        };
        PageAdManager manager = new PageAdManager(activity);
        manager.setListener(listener);
        manager.start();
        WebView page = (WebView) field(manager, "jsClient");
        AdRequest request = new AdRequest();
        request.positions.add("banner");
        manager.addBannerRequest(request);
        assertEquals(AppConfig.getAdJsUrl(), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, AppConfig.getAdJsUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:AdJsServerController.mainFunction({"));
        AdControllerJsInterface controller = (AdControllerJsInterface) shadowOf(page).getJavascriptInterface("ADJsClientController");
        controller.showAds("1", "[{\"type\":\"video\",\"videoUrl\":\"v.mp4\"},{\"type\":\"img\",\"id\":\"i\"},"
                + "{\"type\":\"banner\"},{\"type\":\"iva\"},{\"type\":\"word\",\"url\":\"w.html\"}]");
        controller.showAds("2", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        HashMap<?, ?> data = (HashMap<?, ?>) got.get(0);
        assertEquals("v.mp4", ((VideoAdInfo) data.get("ad_type_pre_video")).videoUrl);
        assertEquals("i", ((AdInfo) data.get("ad_type_pre_image")).id);
        assertTrue(data.containsKey("ad_type_banner"));
        assertTrue(data.get("ad_type_iva") instanceof IvaAdInfo);
        assertEquals("w.html", ((AdInfo) data.get("ad_type_word")).url);
        assertEquals("[failed]", got.subList(1, got.size()).toString());
        manager.destroy();

        got.clear();
        manager = new PageAdManager(activity);
        manager.setListener(listener);
        manager.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("[failed]", got.toString());
        controller = (AdControllerJsInterface) shadowOf((WebView) field(manager, "jsClient"))
                .getJavascriptInterface("ADJsClientController");
        controller.showAds("1", "[{\"type\":\"img\",\"id\":\"late\"}]");
        controller.showAds("2", "[{\"type\":\"banner\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());
        assertTrue(((HashMap<?, ?>) got.get(1)).containsKey("ad_type_banner"));
        manager.destroy();
    }
}
