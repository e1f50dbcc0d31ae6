/*
 * Collects app analytics. A lazily created singleton gathers common device and session parameters.
 * Start, stop, crash, custom and timed events merge those parameters into a map, which is
 * serialized to JSON and enqueued on an EventDispatcher. Timed events wait in the dispatcher's
 * params queue between onEventBegin and onEventEnd. The event methods other than report advance
 * play_id in memory and doid, which is also saved in SharedPreferences. An AlarmManager alarm
 * triggers a broadcast receiver that reports a keep-alive event and re-arms for the next day;
 * release undoes the registration.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 数据统计管理器
 */
public final class StatisticsManager {

    /**
     * Guards singleton creation and the read-modify-write of play_id and doid; CommonParams uses
     * its own monitor for single puts and gets.
     */
    private static Object lock = new Object();

    /**
     * Cleared by release, so a later getInstance builds a fresh manager.
     */
    private static StatisticsManager instance = null;

    private Context appContext = null;

    /**
     * Set to null by release; report then builds events without enqueueing them.
     */
    private EventDispatcher dispatcher = null;

    private KeepAliveReceiver keepAliveReceiver = null;

    /**
     * Formatted once at construction and reused as the startdt of the start and exit events, so
     * the exit length counts from when this manager was created.
     */
    private String startTime = null;
    /**
     * Taken from the dispatcher's getParamsQueue; onEventBegin adds open timed events here,
     * appendAttributes edits them in place, and onEventEnd removes them.
     */
    private LinkedBlockingQueue<Map<String, String>> pendingEvents = null;

    /** 上报参数 */
    private CommonParams commonParams = null;

    private ThrowableUtils crashCollector = null;

    private PendingIntent keepAliveIntent = null;

    private AlarmManager alarmManager = null;
    /**
     * 一天的毫秒数
     */
    private static final int DAY_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * 单例模式
     *
     * @param context 应用的全局上下文。
     * @return 返回自身实例
     */
    public static StatisticsManager getInstance(Context context) {
        synchronized (lock) {
            // The context check only matters on the first call; later calls return the existing
            // instance and ignore the argument.
            if (instance == null) {
                if (context == null) {
                    throw new IllegalStateException("Context can't be null !");
                }
                instance = new StatisticsManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    private StatisticsManager(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context can't be null !");
        }
        long now = System.currentTimeMillis();
        startTime = TimeUtils.format(now);
        appContext = context.getApplicationContext();

        // Wraps whatever default handler was installed before, passing it and this manager to
        // CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
                Thread.getDefaultUncaughtExceptionHandler()));
        crashCollector = new ThrowableUtils();

        // 初始化数据上报队列
        dispatcher = EventDispatcher.getInstance(context);
        pendingEvents = dispatcher.getParamsQueue();

        commonParams = new CommonParams();
        // play_id starts at 0 in each process, while doid is read from SharedPreferences (default
        // "0"), so doid keeps counting across launches.
        commonParams.put("Login_ID", TimeUtils.getLoginDate() + IdGenerator.next());
        commonParams.put("play_id", String.valueOf(0));

        SharedPreferences sp = context.getSharedPreferences("shared_preferences_data_statistics", Context.MODE_PRIVATE);
        String doid = sp.getString("doid", "0");
        commonParams.put("doid", doid);
        commonParams.put("marketid", DeviceInfo.getMarketId(context));
        commonParams.put("app_v", DeviceInfo.getVersionName(context));
        commonParams.put("userid", DeviceInfo.getUuid(context));
        commonParams.put("operation_system", "Android");
        commonParams.put("os_version", Build.VERSION.RELEASE);
        commonParams.put("Manufacturer", Build.BRAND);
        commonParams.put("device_type", Build.MODEL);
        commonParams.put("resolution", DeviceInfo.getResolution(context));
        commonParams.put("mac", DeviceInfo.getMac(context));
        commonParams.put("imei", DeviceInfo.getImei(context));
        commonParams.put("referer", "none");

        // ftime is saved only on the first run that gets a non-empty TimeUtils.now(). If now() is
        // empty, "none" is reported and nothing is saved, so the next launch tries again.
        String fdate = sp.getString("ftime", null);
        if (fdate == null) {// first
            fdate = TimeUtils.now();
            if (TextUtils.isEmpty(fdate)) {
                fdate = "none";
            } else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("ftime", fdate);
                editor.commit();
            }
        }
        commonParams.put("ftime", fdate);
        commonParams.put("appkey", DeviceInfo.getAppKey(context));
        
        //注册定时上报事件处理器
        keepAliveReceiver = new KeepAliveReceiver();
        // The PendingIntent broadcasts the same custom action this receiver filters on, so the
        // alarm reaches it; FLAG_UPDATE_CURRENT reuses one PendingIntent across constructions.
        appContext.registerReceiver(keepAliveReceiver, new IntentFilter(
                "sample.intent.action.REPORT_KEEP_ALIVE"));
        keepAliveIntent = PendingIntent.getBroadcast(appContext,
                0, new Intent("sample.intent.action.REPORT_KEEP_ALIVE"), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) appContext.getSystemService(
                Context.ALARM_SERVICE);
        // The first keep-alive fires one day after construction: DAY_MILLIS = 1000 × 60 × 60 × 24
        // = 86,400,000 ms, which fits in an int. setExact is used from KITKAT on because set()
        // became inexact there.
        long firstMillis = now + DAY_MILLIS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstMillis, keepAliveIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, firstMillis, keepAliveIntent);
        }
    }

    /**
     * 全局play_id加1
     */
    private void incrementPlayId() {
        // Holding the class lock keeps two callers from reading the same value and both writing id
        // + 1.
        synchronized (StatisticsManager.lock) {
            // 更新play Id
            int id = Integer.parseInt(commonParams.get("play_id"));
            commonParams.put("play_id", String.valueOf(id + 1));
        }
    }

    /**
     * 全局doid加1
     */
    private void incrementDoid() {
        synchronized (StatisticsManager.lock) {
            // Example: a stored "41" becomes "42" both in memory and in SharedPreferences. commit
            // writes synchronously while the lock is held.
            int id = Integer.parseInt(commonParams.get("doid"));
            commonParams.put("doid", String.valueOf(id + 1));
            SharedPreferences sp = appContext.getSharedPreferences("shared_preferences_data_statistics", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("doid", commonParams.get("doid"));
            editor.commit();
        }
    }

    /**
     * 更新referer
     */
    final void setReferer(final String referer) {
        // The referer is the last event id reported; report and onEventEnd copy it into each later
        // event.
        commonParams.put("referer", referer);
    }

    /**
     * 应用开始
     */
    public final void onAppStart() {
        // Each call advances play_id and doid twice: once here and once inside
        // buildKeepAliveEvent.
        incrementPlayId();
        incrementDoid();

        Map<String, String> params = new HashMap<String, String>();
        params.put("startdt", startTime);
        report("applicationstart", params);

        // The keep-alive is stamped with the construction-time startTime, not the current time.
        params = buildKeepAliveEvent(startTime);
        report("custom_event", params);

        // The referer is set after both reports, so those two events carry the earlier referer
        // ("none" on first start).
        setReferer("pushengine_keepalive");
    }

    /**
     * 应用结束
     */
    public final void onAppStop() {
        incrementPlayId();
        incrementDoid();

        String now = TimeUtils.now();
        Map<String, String> params = new HashMap<String, String>();
        params.put("startdt", startTime);
        params.put("stopdt", now);
        // length is TimeUtils.diff between the construction-time startTime and the stop time.
        params.put("length", TimeUtils.diff(startTime, now));
        report("exit", params);
    }
    
    /**
     * 单一事件统计上报
     * @param eventId    事件ID
     * @param attributes 参数
     */
    final void sendEvent(String eventId, Map<String, String> attributes) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalStateException("sendEvent requires eventId to be set");
        }
        incrementPlayId();
        incrementDoid();

        Map<String, String> params = new HashMap<String, String>();
        params.put("startdt", TimeUtils.now());
        params.put("eventid", eventId);
        // A null attributes map yields the JSON of an empty map, without android_id.
        params.put("attribute", buildAttributes(attributes));
        report("custom_event", params);
        // The referer is updated after reporting, so this event still carries the previous one.
        setReferer(eventId);
    }
    
    /**
     * 补充参数
     * 针对已经在统计的事件中补充数据。
     *
     * @param eventId    事件ID
     * @param attributes 参数
     * @param flag       用于标记特定操作的参数
     */
    final void appendAttributes(String eventId, Map<String, String> attributes, String flag) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalStateException("appendAttributes requires eventId to be set");
        }
        // Candidates are queued maps that carry both eventid and flag, as onEventBegin creates
        // them. A null flag matches the stored "none". Every match is merged, because the loop
        // does not stop at the first one.
        if (!pendingEvents.isEmpty()) {
            Iterator<Map<String, String>> iterator = pendingEvents.iterator();
            while (iterator.hasNext()) {
                Map<String, String> event = iterator.next();
                if (null != event.get("eventid") &&
                        null != event.get("flag")) {
                    if (event.get("eventid").equals(eventId) &&
                            event.get("flag").equals(flag == null ? "none" : flag)) {
                        StringBuilder sb = new StringBuilder();
                        String attrs = event.get("attribute");
                        String newattrs = DeviceInfo.toJson(attributes);
                        if (newattrs != null) {
                            // Merges two JSON objects as text: everything before the stored
                            // attribute's last '}' is joined to everything after the new JSON's
                            // first '{'. Example: {"a":"1"} plus {"b":"2"} gives
                            // {"a":"1","b":"2"}. The comma is dropped when either side is only a
                            // brace, so {} plus {"b":"2"} gives {"b":"2"}.
                            String attr = attrs.substring(0, attrs.lastIndexOf('}'));
                            String newattrs2 = newattrs.substring(newattrs.indexOf('{') + 1);
                            sb.append(attr).append(attr.length() > 1 && newattrs2.length() > 1 ? "," : "").append(newattrs2);
                            event.put("attribute", sb.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * 复杂事件统计
     * 有些事件需要多个时间点才能完成数据上报，此接口可以满足要求
     * @param eventId    事件ID
     * @param attributes 参数
     * @param flag       用于标记特定操作的参数
     */
    final void onEventBegin(String eventId, Map<String, String> attributes, String flag) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalStateException("onEventBegin requires eventId to be set");
        }
        final Map<String, String> event = new HashMap<String, String>();
        event.put("startdt", TimeUtils.now());
        event.put("eventid", eventId);
        event.put("attribute", buildAttributes(attributes));
        // A null flag is stored as "none", so begin, append and end all compare the same string.
        event.put("flag", flag == null ? "none" : flag);
        // A matching entry already in the queue is left as it is, so a repeated begin queues a
        // second entry alongside it.
        if (!pendingEvents.isEmpty()) {
            Iterator<Map<String, String>> iterator = pendingEvents.iterator();
            while (iterator.hasNext()) {
                Map<String, String> data = iterator.next();
                if (data.get("eventid").equals(event.get("eventid"))) {
                    if (data.get("flag").equals(event.get("flag"))) {
                        //如果存在
                    }
                }
            }
        }
        pendingEvents.add(event);
    }

    /**
     * 结束复杂事件并上报
     * @param eventId 事件ID
     * @param flag    用于标记特定操作的参数
     */
    final void onEventEnd(String eventId, String flag) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalStateException("onEventEnd requires eventId to be set");
        }
        // This local map shadows the commonParams field; the field is reached through
        // this.commonParams below.
        Map<String, String> commonParams = new HashMap<String, String>();
        commonParams.put("action_type", "custom_event");
        commonParams.put("network", DeviceInfo.getNetType(appContext));
        commonParams.put("access_point", DeviceInfo.getAccessPoint(appContext));
        commonParams.put("l", DeviceInfo.getLocation());

        boolean canRecord = false;
        Map<String, String> data = new HashMap<String, String>();
        // The loop stops at the first entry with this eventid and flag. That entry is removed from
        // the queue and loses its flag key before being copied into data. With no match nothing is
        // reported and the counters do not move.
        if (!pendingEvents.isEmpty()) {
            Iterator<Map<String, String>> iterator = pendingEvents.iterator();
            while (iterator.hasNext()) {
                Map<String, String> pending = iterator.next();
                if (pending.get("eventid").equals(eventId)) {
                    if (pending.get("flag").equals(flag == null ? "none" : flag)) {
                        canRecord = true;
                        pendingEvents.remove(pending);
                        pending.remove("flag");
                        data.putAll(pending);
                        break;
                    }
                }
            }
        }
        if (canRecord) {
            incrementPlayId();
            incrementDoid();
            // The order of the merges matters: network details and a snapshot of the common params
            // go into the local map, which then overwrites any same-named keys in the event data;
            // referer, stopdt and length are written last.
            commonParams.putAll(this.commonParams.copy());
            data.putAll(commonParams);
            data.put("referer", instance.commonParams.get("referer"));
            data.put("stopdt", TimeUtils.now());
            // Measures from the startdt set by onEventBegin to now, so length covers the whole
            // timed event.
            data.put("length",
                    TimeUtils.diff(data.get("startdt"), data.get("stopdt")));

            AnalyticsEvent event = new AnalyticsEvent();
            event.id = String.valueOf(System.currentTimeMillis());
            event.info = DeviceInfo.toJson(data);
            event.stored = false;
            dispatcher.enqueue(event);
            // Like sendEvent, the referer changes only after the event is enqueued.
            setReferer(eventId);
        }
    }

    /**
     * 用于上报crash日志
     *
     * @param exceptionMessage 异常信息
     */
    final void reportCrash(String exceptionMessage) {
        incrementPlayId();
        incrementDoid();

        Map<String, String> params = new HashMap<String, String>();
        // Goes through report, so the crash event carries the full common parameters and the
        // current time as startdt.
        params.put("exceptionMessage", exceptionMessage);
        report("crashInfo", params);
    }

    /**
     * 上报系统定义事件
     *
     * @param actionType 事件类型
     * @param attributes 参数
     */
    final void report(String actionType, Map<String, String> attributes) {
        // A null map is replaced; a non-null map from the caller is changed in place.
        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }
        // A startdt supplied by the caller is kept, otherwise the current time is used; onAppStart
        // relies on this to stamp its events with the construction time.
        attributes.put("startdt", attributes.containsKey("startdt") ?
                attributes.get("startdt") : TimeUtils.now());
        attributes.put("action_type", actionType);
        attributes.put("network", DeviceInfo.getNetType(appContext));
        attributes.put("access_point", DeviceInfo.getAccessPoint(appContext));
        attributes.put("l", DeviceInfo.getLocation());
        // Common params are merged last, so they override any caller attribute with the same name,
        // such as referer or doid.
        attributes.putAll(commonParams.copy());

        AnalyticsEvent event = new AnalyticsEvent();
        event.id = String.valueOf(System.currentTimeMillis());
        event.info = DeviceInfo.toJson(attributes);
        event.stored = false;
        if (dispatcher != null) {
            dispatcher.enqueue(event);
        }
    }

    /**
     * 参数
     */
    static final class CommonParams {

        /**
         * Written by setReferer and the counter methods while report and onEventEnd take copies,
         * so every access goes through the synchronized methods below.
         */
        private Map<String, String> params = new HashMap<String, String>();

        private CommonParams() {
            super();
        }

        public final synchronized void put(String key, String value) {
            params.put(key, value);
        }

        public final synchronized String get(String key) {
            // The "none" fallback tests the key, not the value: a null or empty key yields "none",
            // while a missing non-empty key returns null.
            String value = params.get(key);
            if (TextUtils.isEmpty(key)) {
                value = "none";
            }
            return value;
        }

        public final synchronized Map<String, String> copy() {
            // Returns a separate HashMap, so callers can merge it outside this lock; putAll copies
            // the same entries the constructor already took.
            final Map<String, String> copy = new HashMap<String, String>(params);
            copy.putAll(params);
            return copy;
        }
    }

    /**
     * Advances play_id and doid itself, so callers that also increment advance each counter twice.
     */
    private Map<String, String> buildKeepAliveEvent(String startDT) {
        incrementPlayId();
        incrementDoid();

        Map<String, String> event = new HashMap<String, String>();
        event.put("startdt", startDT);
        event.put("eventid", "pushengine_keepalive");
        event.put("attribute", buildAttributes(null));
        return event;
    }

    private String buildAttributes(Map<String, String> attributes) {
        Map<String, String> params = new HashMap<String, String>();
        // With a null map the result is an empty JSON object. Otherwise android_id is added unless
        // the caller gave one, and caller values are copied on top.
        if (attributes != null) {
            if (!attributes.containsKey("android_id")) {
                params.put("android_id", DeviceInfo.getAndroidId(appContext));
            }
            params.putAll(attributes);
        }
        return DeviceInfo.toJson(params);
    }

    final class KeepAliveReceiver extends BroadcastReceiver {

        private KeepAliveReceiver() {
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // The time is read before reporting, so the next alarm is set one day after this
            // broadcast arrived. Both alarm calls are one-shot, so each receipt must re-arm.
            long now = System.currentTimeMillis();
            Map<String, String> keepAlive
                    = buildKeepAliveEvent(TimeUtils.now());
            report("custom_event", keepAlive);
            setReferer("pushengine_keepalive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + DAY_MILLIS, keepAliveIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, now + DAY_MILLIS, keepAliveIntent);
            }
        }
    }

    /**
     * 释放资源
     */
    public final void release() {
        // The receiver and alarm are removed before the dispatcher shuts down. A second call
        // fails, because unregisterReceiver throws for a receiver that is no longer registered.
        // The crash handler installed by the constructor stays in place after release.
        appContext.unregisterReceiver(keepAliveReceiver);
        alarmManager.cancel(keepAliveIntent);
        dispatcher.shutdown();
        dispatcher = null;
        instance = null;
    }
}
