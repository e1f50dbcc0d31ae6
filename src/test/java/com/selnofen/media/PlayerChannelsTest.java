package com.selnofen.media;

import static com.selnofen.TestHost.await;
import static com.selnofen.TestHost.child;
import static com.selnofen.TestHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;

import com.selnofen.TestHost;
import com.selnofen.abs.media.ThinkoPlayerCtrlView;
import com.selnofen.abs.media.ThinkoPlayerListener;
import com.selnofen.push.SelnofenPlayerService;
import com.selnofen.stubs.VendorServer;
import com.selnofen.types.DChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;

import unnamed.AdControllerJsInterface;
import unnamed.AdLayout;
import unnamed.AppConfig;
import unnamed.ChannelManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerChannelsTest {
    private VendorServer server;
    private Application app;
    private ThinkoPlayerView player;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() {
        server = TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() {
        if (player != null) {
            player.release();
        }
        ThinkoEnvironment.tearDown();
        server.stop();
    }

    private static String playing() throws Exception {
        return (String) field(LibVLC.getInstance(), "mrl");
    }

    private boolean statistics(final String text) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return server.getStatisticsEvents().toString().contains(text);
            }
        }, 20);
    }

    /** Sets the SDK up with the host's key and waits for the channel list it loads from the server. */
    private void setUpSdk(final int channelId) throws Exception {
        TestHost.setUpSdk(server);
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return server.getRequests().contains("GET " + AppConfig.channelListUrl.substring(server.url("").length()))
                        && ChannelManager.getInstance(app).getChannelById(channelId) != null;
            }
        }, 20));
    }

    /** A host Activity with a ThinkoPlayerView in its layout, whose listener events are recorded. */
    private void hostPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new ThinkoPlayerView(activity);
        activity.setContentView(player);
        player.setPlayerListener(new ThinkoPlayerListener() {
            public void onPrepared() {
                events.add("prepared");
            }

            public boolean onInfo(int what, int extra) {
                events.add("info " + what);
                return false;
            }

            public boolean onError(int what, int extra) {
                events.add("error " + what);
                return false;
            }

            public void onBuffer(float percent) {
                events.add("buffer " + (int) percent);
            }

            public void onCompletion() {
                events.add("completion");
            }

            public void onNetworkSpeedUpdate(int speed) {
            }
        });
    }

    private Callable<Boolean> prepared() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("prepared");
            }
        };
    }

    /** The ad controller page the player's ad view loaded. */
    private WebView adPage() throws Exception {
        return (WebView) field(child(player, ThinkoPlayerAdView.class).pageAdManager, "jsClient");
    }

    @Test
    public void setUpReadsTheKeyLoadsChannelsAndTearDownReleases() throws Exception {
        File oldVideo = new File(ThinkoEnvironment.getVideoCachePath(), "old.mp4");
        oldVideo.getParentFile().mkdirs();
        assertTrue(oldVideo.createNewFile());
        app.getSharedPreferences("deleteAdVideoWeekly", 0).edit()
                .putLong("lastTime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();

        setUpSdk(2);
        assertEquals("test-key", ThinkoEnvironment.getSdkConf().mAppToken);
        assertEquals("Sports Two", ChannelManager.getInstance(app).getChannelByName("Sports Two").name);
        assertEquals(SelnofenPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(ThinkoEnvironment.getFileDownloader());
        assertFalse(oldVideo.exists());
        assertTrue(statistics("applicationstart"));

        File adCache = new File(app.getCacheDir(), "ad/page.html");
        adCache.getParentFile().mkdirs();
        assertTrue(adCache.createNewFile());
        ThinkoEnvironment.tearDown();
        assertNull(ThinkoEnvironment.getSdkConf());
        assertFalse(adCache.exists());
        assertNull(ThinkoEnvironment.getFileDownloader());
        assertTrue(statistics("\"action_type\":\"exit\""));
    }

    @Test
    public void setUpWithoutAppKeyRefuses() {
        TestHost.hostKey(null);
        try {
            ThinkoEnvironment.setUp(app);
            fail("set up without an app key");
        } catch (IllegalArgumentException e) {
            assertEquals("appkey is null", e.getMessage());
        }
        assertNull(ThinkoEnvironment.getSdkConf());
    }

    @Test
    public void channelListReachesTheListener() throws Exception {
        setUpSdk(1);
        final List<DChannel[]> lists = new ArrayList<DChannel[]>();
        ThinkoEnvironment.getChannelList(new ThinkoEnvironment.OnGetChannelsListener() {
            public void getChannelList(DChannel[] channels) {
                lists.add(channels);
            }
        });
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return !lists.isEmpty();
            }
        }, 20));
        DChannel[] channels = lists.get(0);
        assertEquals(3, channels.length);
        assertEquals(3, channels[2].id);
        assertEquals("Movies Three", channels[2].name);
    }

    @Test
    public void playsAChannelAfterTheAdTimesOut() throws Exception {
        setUpSdk(2);
        hostPlayer();
        player.prepareToPlay(2);
        assertNotNull(child(player, AdLayout.class));
        assertTrue(await(prepared(), 20));
        assertEquals("http://media.vendor.example/live/sports2.m3u8", playing());
        assertTrue(events.containsAll(Arrays.asList("buffer 100", "info 702")));
        assertNull(child(player, AdLayout.class));
        assertEquals(View.VISIBLE, child(player, ThinkoPlayerCtrlView.class).getVisibility());

        // the page loads: the banner request is sent to it
        WebView page = adPage();
        shadowOf(page).getWebViewClient().onPageFinished(page, AppConfig.getAdJsUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("banner"));

        player.stop();
        assertTrue(statistics("\"eventid\":\"player_stop\""));
        player.release();
        player = null;
        assertFalse(LibVLC.getInstance().isInitialized());
    }

    @Test
    public void playsAChannelByName() throws Exception {
        setUpSdk(3);
        hostPlayer();
        player.prepareToPlay("Movies Three");
        assertTrue(await(prepared(), 20));
        assertEquals("http://media.vendor.example/vod/movies3.mp4", playing());
    }

    @Test
    public void playsAP2pChannelThroughTheEngine() throws Exception {
        server.serve("/p2p", ("[{\"id\":7,\"name\":\"P2P Seven\",\"type\":0,\"channelId\":17,\"sourceId\":107,"
                + "\"links\":[\"p2p://p2p.vendor.example/live/seven\"]}]").getBytes("UTF-8"), "application/json");
        AppConfig.channelListUrl = server.url("/p2p");
        setUpSdk(7);
        hostPlayer();
        player.prepareToPlay(7);
        assertTrue(await(prepared(), 20));
        assertEquals(app.getFilesDir().getAbsolutePath() + "/extern", playing());
    }

    @Test
    public void ordinaryChannelAfterAP2pChannelPlaysItsOwnAddress() throws Exception {
        server.serve("/p2p", ("[{\"id\":7,\"name\":\"P2P Seven\",\"type\":0,\"channelId\":17,\"sourceId\":107,"
                + "\"links\":[\"p2p://p2p.vendor.example/live/seven\"]},{\"id\":8,\"name\":\"Eight\",\"type\":0,"
                + "\"channelId\":18,\"sourceId\":108,\"links\":[\"http://media.vendor.example/live/eight.m3u8\"]}]")
                .getBytes("UTF-8"), "application/json");
        AppConfig.channelListUrl = server.url("/p2p");
        setUpSdk(8);
        hostPlayer();
        player.prepareToPlay(7);
        assertTrue(await(prepared(), 20));
        player.stop();
        events.clear();
        player.prepareToPlay(8);
        assertTrue(await(prepared(), 20));
        assertEquals("http://media.vendor.example/live/eight.m3u8", playing());
    }

    @Test
    public void playbackErrorReachesTheListener() throws Exception {
        setUpSdk(1);
        hostPlayer();
        player.prepareToPlay(1);
        assertTrue(await(prepared(), 20));
        android.os.Handler vlc = (android.os.Handler) field(child(player, VlcMediaPlayer.class), "eventHandler");
        android.os.Message error = vlc.obtainMessage();
        error.getData().putInt("event", 266);
        vlc.sendMessage(error);
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("error 1");
            }
        }, 5));
        assertTrue(statistics("Play_Error"));
    }

    @Test
    public void channelListBeforeSetUpIsNoCrash() {
        ThinkoEnvironment.getChannelList(new ThinkoEnvironment.OnGetChannelsListener() {
            public void getChannelList(DChannel[] channels) {
            }
        });
    }

    @Test
    public void unknownChannelPlaysNothing() throws Exception {
        setUpSdk(1);
        hostPlayer();
        player.prepareToPlay(99);
        assertFalse(await(prepared(), 20));
        assertNull(playing());
    }

    @Test
    public void preRollCompletionGoesOnToTheChannel() throws Exception {
        setUpSdk(2);
        server.serve("/ad.mp4", new byte[1024], "video/mp4");
        hostPlayer();
        player.prepareToPlay(2);
        // the ad controller page answers a pre-roll video ad
        AdControllerJsInterface page = (AdControllerJsInterface) shadowOf(adPage()).getJavascriptInterface("ADJsClientController");
        page.showAds("1",
                "[{\"type\":\"pre_video\",\"id\":\"ad1\",\"videoUrl\":\"" + server.url("/ad.mp4") + "\",\"reportId\":\"r1\"}]");
        assertTrue(await(prepared(), 20));
        assertTrue(playing().endsWith("/ad.mp4"));

        LibVLC.getInstance().stop();
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "http://media.vendor.example/live/sports2.m3u8".equals(playing()) && Collections.frequency(events, "prepared") == 2;
            }
        }, 20));
        assertTrue(events.contains("completion"));
    }
}
