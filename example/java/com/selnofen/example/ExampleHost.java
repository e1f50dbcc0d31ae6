package com.selnofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.selnofen.push.SelnofenPlayerService;
import com.selnofen.stubs.VendorServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppConfig;

/**
 * Runs the example host app in Robolectric, the Android host here, against the vendor server stand-in.
 * It plays only the host's part: the app's manifest key, the Activity, the services the app asked for, the main looper.
 * Run: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        VendorServer server = VendorServer.start();
        AppConfig.channelListUrl = server.url("/channels");
        AppConfig.pushUrl = server.url("/push");
        AppConfig.statisticsUrl = server.url("/stats");

        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("THINKO_APPKEY", "example-app-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(SelnofenPlayerService.class, service).create().startCommand(0, 1);
        }
        runLooper(8000);
        controller.pause().stop().destroy();
        runLooper(2000);

        for (String event : server.getStatisticsEvents()) {
            System.out.println("statistics event: " + event);
        }
        server.stop();
    }

    private static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
