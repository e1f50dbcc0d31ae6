package com.selnofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.selnofen.media.ThinkoEnvironment;
import com.selnofen.stubs.VendorServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import unnamed.AdConfig;
import unnamed.AnalyticsFacade;
import unnamed.AppConfig;

/** What the tests share: the vendor server stand-in, the host app's key, the SDK set up and waits on the main looper. */
public final class TestHost {
    private TestHost() {
    }

    /** Starts the vendor server stand-in and points the channel list, push and statistics URLs at it. */
    public static VendorServer startServer() {
        VendorServer server = VendorServer.start();
        AppConfig.channelListUrl = server.url("/channels");
        AppConfig.pushUrl = server.url("/push");
        AppConfig.statisticsUrl = server.url("/stats");
        return server;
    }

    /** Gives the host app the THINKO_APPKEY meta-data key (no key when null); returns the app. */
    public static Application hostKey(String key) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        if (key != null) {
            metaData.putString("THINKO_APPKEY", key);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return app;
    }

    /** Sets the SDK up in a host app keyed test-key, with its ad API on server; returns the app. */
    public static Application setUpSdk(VendorServer server) {
        Application app = hostKey("test-key");
        ThinkoEnvironment.setUp(app);
        AdConfig.adApiUrl = server.url("/ad");
        return app;
    }

    /** The analytics dispatcher thread ends on its next wake-up once released: wakes it so it ends within the test. */
    public static void wakeDispatcher(Application app) throws InterruptedException {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
    }

    /** Releases the analytics tracker and gives back the uncaught-exception handler its crash reporter took over. */
    public static void releaseTracker(Thread.UncaughtExceptionHandler handler) {
        if (AnalyticsFacade.tracker != null) {
            AnalyticsFacade.tracker.release();
            AnalyticsFacade.tracker = null;
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Runs the main looper until the condition holds: at most seconds on its clock, a fifth of that asleep. */
    public static boolean await(Callable<Boolean> condition, int seconds) throws Exception {
        return await(condition, seconds * 10, 100, 20);
    }

    /** As await, leaving the looper's clock (and so the SDK's timers) where it is: seconds of real time at most. */
    public static boolean awaitIdle(Callable<Boolean> condition, int seconds) throws Exception {
        return await(condition, seconds * 20, 0, 50);
    }

    private static boolean await(Callable<Boolean> condition, int rounds, long clockMillis, long sleepMillis)
            throws Exception {
        for (int i = 0; i < rounds; i++) {
            if (condition.call()) {
                return true;
            }
            if (clockMillis > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(sleepMillis);
        }
        return condition.call();
    }

    /** The named field of obj, declared in its class or a super class. */
    public static Object field(Object obj, String name) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The first child of parent of the given type, or null. */
    public static <T> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }
}
