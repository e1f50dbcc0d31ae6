/*
 * Runs a PushClient inside an Android service. The static helpers start the service with intent
 * extras for user id, interval, app key and icon. onCreate builds the client from app and device
 * details and registers the message listener. Each onStartCommand applies the extras that were set
 * and then connects. A push message becomes a system notification only when an icon id has been
 * given, bound clients can stop, start or retune polling through the binder, and onDestroy
 * disconnects.
 */
package com.selnofen.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.HashMap;

import unnamed.AppConfig;
import unnamed.AppInfo;
import unnamed.ClientInfo;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.PushClient;
import unnamed.PushEngine;
import unnamed.StreamInfo;

/**
 * push服务，收到push消息时可以发出系统notification。
 *
 */
public class SelnofenPlayerService extends Service {

    /**
     * A fixed id makes each new push notification replace the one already shown rather than stack
     * up.
     */
    public static final int NOTIFICATION_ID = 6666;

    /**
     * 启动服务，将以默认参数进行启动
     */
    public static final void start(Context context) {
        // Each argument is a sentinel that onStartCommand skips, so the client keeps its own
        // defaults.
        launch(context, -1, null, -1);
    }

    /**
     * 停止服务
     */
    public static final void stop(Context context) {
        context.stopService(new Intent(context, SelnofenPlayerService.class));
    }

    /**
     * 以设置appKey和可显示图标的形式启动服务。 这种方式启动应用程序，请求节目单的时间间隔将采用默认值，并且在收到push消息时将弹出系统的通知。
     *
     * @param appKey
     *            应用的appKey
     * @param iconResourceId
     *            应用图标资源id
     * @return 服务是否启动。前提是网络已经连接，不然服务启动不了
     */
    public static final boolean startWithAppKey(Context context, String appKey, int iconResourceId) {
        return launch(context, -1, appKey, iconResourceId);
    }

    /**
     * 以设置请求时间间隔的方式启动服务。
     *
     * @param requestInterval
     *            轮询请求节目单的时间间隔
     * @return 服务是否启动。前提是网络已经连接，不然服务启动不了
     */
    public static final boolean startWithInterval(Context context, int requestInterval) {
        return launch(context, requestInterval, null, -1);
    }

    /**
     * Returns false without starting anything when there is no active network; user_id is always
     * -1 here, so these helpers never trigger setUserId.
     */
    private static final boolean launch(Context context, int requestInterval,
            String appKey, int iconResourceId) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null) {
            Intent intent = new Intent(context, SelnofenPlayerService.class);
            intent.putExtra("user_id", -1);
            intent.putExtra("request_interval", requestInterval);
            intent.putExtra("app_key", appKey);
            intent.putExtra("icon_resource_id", iconResourceId);
            context.startService(intent);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Stays -1 until a start command supplies an icon, and while it is -1 push messages produce no
     * notification.
     */
    private int iconResourceId = -1; // 图标的id
    private PushClient pushClient; // push的连接对象
    private String appName;

    @Override
    public void onCreate() {
        super.onCreate();

        AppInfo appInfo = buildAppInfo();
        ClientInfo clientInfo = buildClientInfo();
        pushClient = new PushClient(AppConfig.pushUrl, appInfo,
                clientInfo);
        // The listener list may be null on a new client, so it is created before the listener is
        // added.
        if (pushClient.listeners == null) {
            pushClient.listeners = new PushClient.ListenerList();
        }
        pushClient.listeners.add(pushListener);
        // A throwaway WebView is created only to read the system's default user agent string, then
        // destroyed.
        WebView webView = new WebView(this);
        pushClient.userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();

        PackageManager pm = getPackageManager();
        // Used as the notification title when a stream has no name.
        CharSequence text = pm.getApplicationLabel(getApplicationInfo());
        if (text != null) {
            this.appName = text.toString();
        }
        Logger.init(this);
    }

    private AppInfo buildAppInfo() {
        AppInfo ret = new AppInfo();
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // If the package lookup fails, ret is returned with its default field values.
            ret.type = 0;
            ret.versionName = pkgInfo.versionName;
            ret.packageName = getPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return ret;
    }

    private ClientInfo buildClientInfo() {
        ClientInfo ret = new ClientInfo();
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getMetrics(metrics);
        ret.width = metrics.widthPixels;
        ret.height = metrics.heightPixels;

        // 设置显示的分辨率类型
        ret.resolution = ret.height + "x" + ret.width;
        int totalPixels = ret.width * ret.height;
        // For example, 720 × 1280 = 921,600 is at least 240 × 640 = 153,600, which gives "3".
        if (totalPixels >= 240 * 640) {
            ret.screenType = "3";
        } else {
            ret.screenType = "2";
        }
        ret.manufacturer = Build.MANUFACTURER;
        ret.osVersion = Build.VERSION.RELEASE;
        ret.model = Build.MODEL;
        ret.channel = DeviceInfo.getMarketId(this);

        ret.imei = DeviceInfo.getImei(this);
        // An IMEI that is null or empty is replaced by a fixed marker so the field is never blank.
        if (ret.imei == null || ret.imei.length() == 0) {
            ret.imei = "NOIMEI";
        }
        ret.macAddress = DeviceInfo.getMac(this);
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pushClient != null) {
            pushClient.disconnect();
        }
        Logger.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These defaults match the sentinels below, so a null intent (as on a sticky restart by
        // the system) changes nothing and only reconnects.
        int userId = -1;
        int requestInterval = -1;
        String appKey = null;
        int iconResourceId = -1;

        if (intent != null) {
            userId = intent.getIntExtra("user_id", -1);
            requestInterval = intent.getIntExtra("request_interval", -1);
            appKey = intent.getStringExtra("app_key");
            iconResourceId = intent.getIntExtra("icon_resource_id", -1);
        }

        if (userId >= 0) {
            pushClient.setUserId(userId);
        }
        // Only positive values are applied; through intents the value is already in milliseconds,
        // unlike setPollInterval below.
        if (requestInterval > 0) {
            pushClient.requestInterval = requestInterval;
        }
        if (appKey != null) {
            pushClient.appKey = appKey;
        }
        // Once set, the icon persists across later start commands that send -1.
        if (iconResourceId != -1) {
            this.iconResourceId = iconResourceId;
        }
        // Runs on every start command, including repeated starts from connectivity changes.
        pushClient.connect();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients control the running client through this stub.
        return serviceCallback;
    }

    PushClient.Listener pushListener = new PushClient.Listener() {

        @Override
        public final void onPushMessage(PushClient.Message message) {
            // 如果没有设置可显示图标，则不显示通知。
            if (iconResourceId < 0) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(iconResourceId, "",
                    System.currentTimeMillis());

            // The action is the package name plus a fixed suffix, so an activity must declare a
            // matching intent filter to receive the tap.
            Intent intent = new Intent(getPackageName()
                    + ".dopool.intent.action.PUSH");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            StreamInfo info = message.streamInfo;
            intent.putExtra("channel_url", info.stream.url);
            intent.putExtra("channel_type", info.level);
            intent.putExtra("channel_name", info.name);
            intent.putExtra("channel_id", info.sequence);
            intent.putExtra("endTime", message.endTime);

            // Request code 0 with FLAG_UPDATE_CURRENT means each new message overwrites the extras
            // of the existing pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    SelnofenPlayerService.this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String title = info.name != null ? info.name
                    : SelnofenPlayerService.this.appName;
            notification.setLatestEventInfo(SelnofenPlayerService.this,
                    title, message.message, pendingIntent);
            // Assigning the flag replaces any other flags; the notification is dismissed when
            // tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.tickerText = message.message;

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("Dname", info.name);
            Logger.logEvent("pushengine_getmessage", map);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    };

    PushEngine.Stub serviceCallback = new PushEngine.Stub() {

        @Override
        public final void stop() throws RemoteException {
            pushClient.disconnect();
        }

        @Override
        public final void start() throws RemoteException {
            pushClient.connect();
        }

        @Override
        public final void setPollInterval(final int requestInterval) throws RemoteException {
            // The value arrives in seconds and is stored in milliseconds, so 60 becomes 60,000.
            pushClient.requestInterval = requestInterval * 1000;
        }
    };
}
