package com.selnofen.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selnofen.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import unnamed.AppConfig;
import unnamed.PushEngine;

/** The push service and its boot and connectivity receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private VendorServer server;
    private Application app;
    private ServiceController<SelnofenPlayerService> controller;

    @Before
    public void setUp() {
        server = VendorServer.start();
        AppConfig.pushUrl = server.url("/push");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    @Test
    public void pushMessagesBecomeNotificationsAndLoggedEvents() throws Exception {
        server.serve("/push", ("[{\"message\":\"m1\",\"endTime\":1,\"name\":\"One\",\"level\":0,\"sequence\":1,\"url\":\"http://a/1\"},"
                + "{\"message\":\"m2\",\"endTime\":2,\"name\":\"Two\",\"level\":1,\"sequence\":2,\"url\":\"http://a/2\"}]").getBytes("UTF-8"), "application/json");
        assertTrue(SelnofenPlayerService.startWithAppKey(app, "push-key", android.R.drawable.stat_notify_chat));
        PushEngine engine = host();
        awaitPolls(1);
        assertTrue(server.getRequests().get(0).contains("app_key=push-key"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 5000;
        while ((shadowOf(nm).getAllNotifications().isEmpty() || loggedMessages() < 2) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, loggedMessages());
        Notification notification = shadowOf(nm).getNotification(SelnofenPlayerService.NOTIFICATION_ID);
        assertEquals("m2", notification.tickerText.toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://a/2", intent.getStringExtra("channel_url"));
        assertEquals(1, intent.getIntExtra("channel_type", -1));
        assertEquals("Two", intent.getStringExtra("channel_name"));
        assertEquals(2, intent.getIntExtra("channel_id", -1));
        // binder: interval 1 s polls again, stop ends polling, start resumes it
        engine.setPollInterval(1);
        awaitPolls(2);
        engine.stop();
        Thread.sleep(300);
        int polls = polls();
        Thread.sleep(1500);
        assertEquals(polls, polls());
        engine.start();
        awaitPolls(polls + 1);
    }

    @Test
    public void noIconNoNotification() throws Exception {
        SelnofenPlayerService.start(app);
        host().setPollInterval(1);
        awaitPolls(2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        controller.destroy(); // onDestroy disconnects
        controller = null;
        Thread.sleep(300);
        int polls = polls();
        Thread.sleep(1500);
        assertEquals(polls, polls());
    }

    @Test
    public void noNetworkLaunchesNothing() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(SelnofenPlayerService.startWithInterval(app, 1000));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void receiverFollowsBootAndConnectivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SelnofenPlayerService.class.getName(), started.getComponent().getClassName());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30 * 60000, shadowOf(app).getNextStartedService().getIntExtra("request_interval", 0));
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelnofenPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private int loggedMessages() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("dopool_analytics_push.db").getPath(), null, 0);
        Cursor cursor = db.rawQuery("select * from analytics_push where event_id = 'pushengine_getmessage'", null);
        int n = cursor.getCount();
        cursor.close();
        db.close();
        return n;
    }

    /** Hosts the service the app asked for, as Android would, and binds to it. */
    private PushEngine host() {
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(SelnofenPlayerService.class, intent).create().startCommand(0, 1);
        return (PushEngine) controller.get().onBind(intent);
    }

    private int polls() {
        int n = 0;
        List<String> requests = server.getRequests();
        for (String request : requests) {
            if (request.startsWith("GET /push")) {
                n++;
            }
        }
        return n;
    }

    private void awaitPolls(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (polls() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("polls: " + server.getRequests(), polls() >= count);
    }
}
