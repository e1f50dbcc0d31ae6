package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.selnofen.TestHost;
import com.selnofen.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Analytics events are stored, sent to the statistics server and deleted once taken. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private VendorServer server;
    private Application app;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        server = VendorServer.start();
        AppConfig.statisticsUrl = server.url("/stats");
        app = TestHost.hostKey("test-key");
        awaitNoDispatcher(); // a released dispatcher of an earlier test drains to this server and ends
    }

    @After
    public void tearDown() throws Exception {
        TestHost.releaseTracker(handler);
        awaitNoDispatcher();
        server.stop();
    }

    @Test
    public void eventsAreSentAndDeleted() throws Exception {
        Map<String, String> attributes = Collections.singletonMap("k", "v");
        AnalyticsFacade.trackEvent(app, "ev_single", attributes);
        AnalyticsFacade.trackEventWithTag(app, "ev_tagged", attributes, "t1");
        AnalyticsFacade.trackValue(app, "ev_tagged", "t1");
        AnalyticsFacade.tracker.onAppStart();
        AnalyticsFacade.tracker.onAppStop();
        Thread crashing = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        crashing.start();
        crashing.join();
        AnalyticsFacade.tracker = null; // CrashReporter released it
        JSONObject single = await("\"eventid\":\"ev_single\"");
        assertEquals("test-key", single.getString("appkey"));
        assertTrue(single.getString("attribute").contains("\"k\":\"v\""));
        assertTrue(await("\"eventid\":\"ev_tagged\"").has("stopdt"));
        await("\"action_type\":\"applicationstart\"");
        await("\"action_type\":\"exit\"");
        assertTrue(await("\"action_type\":\"crashInfo\"").getString("exceptionMessage").startsWith("IllegalStateException"));
        awaitStored(0);
    }

    @Test
    public void refusedEventStaysStoredUntilTaken() throws Exception {
        trackRefused("ev_refused");
        assertEquals(1, stored());
        server.setRefuseStatistics(false);
        await("\"eventid\":\"ev_refused\"");
        awaitStored(0);
    }

    @Test
    public void trackValueSendsOnlyItsTaggedEventWithCategoryAttributes() throws Exception {
        AnalyticsFacade.trackEventWithTag(app, "ev_pending", Collections.singletonMap("a", "1"), "t1");
        AnalyticsFacade.trackValue(app, "ev_pending", "t2");
        AnalyticsFacade.trackEvent(app, "ev_marker", null);
        await("\"eventid\":\"ev_marker\"");
        assertEquals(0, count("\"eventid\":\"ev_pending\""));
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("b", "2");
        AnalyticsFacade.trackEventWithCategory(app, "ev_pending", extra, "t1");
        AnalyticsFacade.trackValue(app, "ev_pending", "t1");
        String attribute = await("\"eventid\":\"ev_pending\"").getString("attribute");
        assertTrue(attribute, attribute.contains("\"a\":\"1\"") && attribute.contains("\"b\":\"2\""));
    }

    @Test
    public void releasedDispatcherEndsAndKeepsARefusedEvent() throws Exception {
        trackRefused("ev_kept");
        TestHost.releaseTracker(handler);
        assertFalse("dispatcher still running", awaitNoDispatcher());
        assertEquals(1, stored());
    }

    @Test
    public void untaggedEventGetsItsCategoryAttributesAndIsSent() throws Exception {
        AnalyticsFacade.trackEventWithTag(app, "ev_untagged", null, null);
        AnalyticsFacade.trackEventWithCategory(app, "ev_untagged", Collections.singletonMap("b", "2"), null);
        AnalyticsFacade.trackValue(app, "ev_untagged", null);
        JSONObject attribute = new JSONObject(await("\"eventid\":\"ev_untagged\"").getString("attribute"));
        assertEquals("2", attribute.getString("b"));
    }

    /** Tracks the event with the server refusing statistics; waits up to 10 s for its first post. */
    private void trackRefused(String eventId) throws InterruptedException {
        server.setRefuseStatistics(true);
        AnalyticsFacade.trackEvent(app, eventId, null);
        long end = System.currentTimeMillis() + 10000;
        while (!server.getRequests().contains("POST /stats") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Waits up to 10 s for the dispatcher thread to end; true while it still runs. */
    private static boolean awaitNoDispatcher() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean alive = true;
        while (alive && System.currentTimeMillis() < end) {
            alive = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                alive |= thread instanceof EventDispatcher;
            }
            Thread.sleep(50);
        }
        return alive;
    }

    private int count(String part) {
        int n = 0;
        for (String event : server.getStatisticsEvents()) {
            if (event.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private JSONObject await(String part) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String event : server.getStatisticsEvents()) {
                if (event.contains(part)) {
                    return new JSONObject(event);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not sent: " + part + " in " + server.getStatisticsEvents());
    }

    private int stored() {
        Cursor cursor = new AnalyticsDatabase(app).getDatabase().rawQuery("select count(*) from analytics_v3", null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    private void awaitStored(int expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (stored() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, stored());
    }
}
