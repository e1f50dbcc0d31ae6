package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 在后台线程中缓存并分发事件数据
 *
 */
public final class EventDispatcher extends Thread {
    /**
     * Holds one of "rt", "in" or "as", which run uses to decide whether a queued event triggers a
     * dispatch. Only "rt" is ever set here.
     */
    private String reportMode;
    private long lastReportTime;
    /**
     * Used only in "in" mode. A dispatch happens once more than this many milliseconds have passed
     * since lastReportTime.
     */
    private int reportIntervalMs;
    private Context appContext;
    private AnalyticsDatabase storage;
    private EventFilter eventFilter;
    private ConnectivityReceiver connectivityReceiver;
    private LinkedBlockingQueue<Map<String, String>> paramsQueue;
    private LinkedBlockingQueue<AnalyticsEvent> eventQueue;
    private boolean running;
    /**
     * Written by ConnectivityReceiver on the main thread and read by the loop in run.
     */
    public boolean online;

    private static EventDispatcher instance;

    /**
     * Keeps a single shared instance. A repeat call sets running again, so a dispatcher that is
     * winding down keeps going instead of tearing down. Both sides take the class lock, as does
     * the teardown block in run.
     */
    public static synchronized EventDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new EventDispatcher(context);
            instance.start();
        } else {
            instance.running = true;
        }
        return instance;
    }

    private EventDispatcher(Context context) {
        reportMode = "rt";
        lastReportTime = 0L;
        reportIntervalMs = 0;
        paramsQueue = new LinkedBlockingQueue<Map<String, String>>();
        eventQueue = new LinkedBlockingQueue<AnalyticsEvent>();
        running = false;
        appContext = context.getApplicationContext();
        storage = new AnalyticsDatabase(context);
        eventFilter = new EventFilter();

        NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        online = networkInfo != null && networkInfo.isConnected();
        connectivityReceiver = new ConnectivityReceiver();
        // The receiver is unregistered only in the teardown block of run.
        appContext.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public final LinkedBlockingQueue<Map<String, String>> getParamsQueue() {
        return paramsQueue;
    }

    /**
     * Wakes the loop in run, which waits on this same monitor.
     */
    public final void enqueue(AnalyticsEvent analyticsEvent) {
        eventQueue.add(analyticsEvent);
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns at most two rows per call because of limit 0,2. Rows stay in the table until run
     * deletes them.
     */
    private List<AnalyticsEvent> loadStoredEvents() {
        ArrayList<AnalyticsEvent> analyticsEvents = new ArrayList<AnalyticsEvent>();
        if (storage.database == null || !storage.database.isOpen())
            storage.getDatabase();
        Cursor cursor = storage.database.rawQuery(
                "select * from analytics_v3 limit 0,2", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                analyticsEvent.id = cursor.getString(cursor
                        .getColumnIndex("event_id"));
                analyticsEvent.info = cursor.getString(cursor
                        .getColumnIndex("event_info"));
                analyticsEvent.stored = true;
                analyticsEvents.add(analyticsEvent);
            }
            cursor.close();
        }
        return analyticsEvents;
    }

    @Override
    public final void run() {
        super.run();
        running = true;
        boolean mainCycle = true;
        while (mainCycle) {
            // stored events are loaded again after a dispatch; undispatched ones wait for the next wake-up
            boolean reload = true;
            if (!eventQueue.isEmpty()) {
                AnalyticsEvent analyticsEvent = eventQueue.poll();
                // Rows reloaded from the table are already stored, so only new events are
                // inserted. The insert happens before the dispatch decision, so an event that is
                // not sent now is kept for later.
                if (!analyticsEvent.stored) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("event_id", analyticsEvent.id);
                    contentValues.put("event_info", analyticsEvent.info);
                    if (storage.database == null || !storage.database.isOpen())
                        storage.getDatabase();
                    storage.database.insert("analytics_v3", null,
                            contentValues);
                }
                long currentTimeMillis = System.currentTimeMillis();
                boolean shouldDispatchEvents = false;
                // Example for "in" with reportIntervalMs 60000: after a report at t, an event at
                // t+61000 dispatches, while one at t+30000 only stays stored. "as" dispatches only
                // while lastReportTime is still 0.
                if (reportMode.equals("rt") && online)
                    shouldDispatchEvents = true;
                else if (reportMode.equals("in")
                        && currentTimeMillis - lastReportTime > reportIntervalMs)
                    shouldDispatchEvents = true;
                else if (reportMode.equals("as") && lastReportTime <= 0L)
                    shouldDispatchEvents = true;
                reload = shouldDispatchEvents;
                if (shouldDispatchEvents) {
                    lastReportTime = currentTimeMillis;
                    String eventInfo = analyticsEvent.info;
                    // Only events that EventFilter.isFiltered accepts are removed. The delete
                    // matches event_id, so every row sharing that id is removed.
                    if (EventFilter.isFiltered(eventInfo)) {
                        if (storage.database == null || !storage.database.isOpen())
                            storage.getDatabase();
                        storage.database.delete("analytics_v3",
                                "event_id = ?", new String[] {String.valueOf(analyticsEvent.id)});
                    }
                }
            }
            // a released dispatcher leaves the stored events to the next one
            if (eventQueue.isEmpty() && online && running && reload) {
                List<AnalyticsEvent> analyticsEvents = loadStoredEvents();
                if (analyticsEvents != null && !analyticsEvents.isEmpty()) {
                    Iterator<AnalyticsEvent> analyticsEventIterator = analyticsEvents.iterator();
                    while (analyticsEventIterator.hasNext()) {
                        AnalyticsEvent storedEvent = analyticsEventIterator
                                .next();
                        if (storedEvent != null)
                            eventQueue.add(storedEvent);
                    }
                }
            }
            if (eventQueue.isEmpty()) {
                if (running)
                    synchronized (this) {
                        try {
                            // Checked again under the lock, so a notifyAll from enqueue or
                            // shutdown that lands between the outer check and wait is not missed.
                            if (eventQueue.isEmpty() && running)
                                wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                else synchronized (EventDispatcher.class) {
                    // getInstance may have handed this dispatcher out again
                    if (running)
                        continue;
                    // Torn down under the class lock that getInstance also takes, so getInstance
                    // cannot hand out this dispatcher once it is cleared. The next getInstance
                    // call builds a new one.
                    paramsQueue = null;
                    eventQueue = null;
                    try {
                        appContext.unregisterReceiver(connectivityReceiver);
                    } catch (IllegalArgumentException e) {
                        // not registered any more
                    }
                    storage.database.close();
                    storage.database = null;
                    storage = null;
                    instance = null;
                    mainCycle = false;
                }
            }
        }
    }

    /**
     * The loop finishes its queue and then tears down, unless getInstance sets running again
     * first.
     */
    public final void shutdown() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * 网络连接管理接收器
     *
     */
    final class ConnectivityReceiver extends BroadcastReceiver {

        private ConnectivityReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getBoolean returns false when the extra is absent, so a broadcast without it
                // marks the app online.
                online = !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
                // Copied into a local because teardown may clear instance. Only a change to online
                // wakes the loop, which then reloads stored events.
                EventDispatcher dispatcher = instance;
                if (online && dispatcher != null) {
                    synchronized (dispatcher) {
                        dispatcher.notifyAll();
                    }
                }
            }
        }
    }
}
