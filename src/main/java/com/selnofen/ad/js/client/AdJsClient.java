/*
 * Sets up a WebView for ad scripts: the constructor turns on JavaScript, DOM storage, database and
 * app cache, points the storage paths at an "ad" folder under the app cache directory, and
 * registers a bridge object that page script sees as HuDongJSInterface, plus a chrome client that
 * only logs alerts and prompts. Page script calls getPhoneInfo on the bridge to get one formatted
 * string of device, app and network fields. That string is built on the first call and kept in the
 * deviceInfo field for every later call.
 */
package com.selnofen.ad.js.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppConfig;
import unnamed.DeviceInfo;
import unnamed.PhoneInfoJsInterface;
import unnamed.OnResponseListener;
import unnamed.Logger;

public class AdJsClient extends WebView {
    private static final String TAG = AdJsClient.class.getSimpleName();
    private Context context;
    /**
     * Cached result of getPhoneInfo; null until the first call, then reused for the life of this
     * view.
     */
    private String deviceInfo;//设备信息
    /**
     * Protected so subclasses can report results through it; set via setOnResponseListener and may
     * be null.
     */
    protected OnResponseListener listener;

    /**
     * 设置监听器
     */
    public void setOnResponseListener(OnResponseListener listener) {
        this.listener = listener;
    }

    public AdJsClient(Context context) {
        super(context);
        this.context = context;

        Logger.debug(TAG, "[init]");
        // The bridge and chrome client are field initializers, which Java runs right after
        // super(context) returns, so both are non-null here.
        addJavascriptInterface(jsInterface, "HuDongJSInterface");

        setWebChromeClient(chromeClient);

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        // Stays null when getCacheDir returns null; otherwise becomes the cache directory plus
        // "/ad", created once if absent.
        String cacheDirPath = null;
        File cacheDir = this.context.getCacheDir();
        if(cacheDir != null) {
            cacheDirPath = cacheDir.getAbsolutePath();
            if (cacheDirPath != null) {
                cacheDirPath += "/ad";
                File cacheFile = new File(cacheDirPath);
                if (!cacheFile.exists()) {
                    cacheFile.mkdir();
                }
            }
        }
        Logger.debug(TAG, "cacheDirPath:"+cacheDirPath);
        webSettings.setDatabasePath(cacheDirPath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(cacheDirPath);
        webSettings.setDomStorageEnabled(true);
    }



    /**
     * The JavascriptInterface annotation on getPhoneInfo is what lets page script call it on API
     * 17 and later.
     */
    private PhoneInfoJsInterface jsInterface = new PhoneInfoJsInterface() {


        @android.webkit.JavascriptInterface
        public String getPhoneInfo() {
            // Built only once: later calls return the same string even if the network type or
            // other fields have changed since.
            if (deviceInfo == null) {
                PackageInfo pi = null;
                // If the app's own package can't be found, pi stays null and appver falls back to
                // UNKNOWN.
                try {
                    pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                Logger.debug(TAG, "density:"+dm.density+"\ndensityDpi:"+dm.densityDpi+"\nw:"+w+"\nh:"+h+"\n");

                Map<String, String> params = new HashMap<String, String>();

                // deviceid is always the constant 0.
                params.put("deviceid", String.valueOf(0));
                params.put("app_key", AppConfig.getAppKey());
                params.put("uuid", DeviceInfo.getUuid(context));
                params.put("dmodel", android.os.Build.MODEL);
                params.put("appver", pi == null ? "UNKNOWN" : pi.versionName);
                params.put("osver", android.os.Build.VERSION.RELEASE);
                params.put("platform", "android");
                params.put("manufacturer", android.os.Build.MANUFACTURER);
                // Height comes first: a portrait screen with w=720 and h=1280 gives "1280x720".
                params.put("resolution", h + "x" + w);
                // 3 from 320x480 = 153600 pixels up, else 2; for example 720x1280 = 921600 gives
                // 3, and 240x320 = 76800 gives 2.
                params.put("reslevel", w * h >= 320 * 480 ? "3" : "2");
                params.put("net", DeviceInfo.getNetType(context));
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                params.put("imsi", manager.getSubscriberId());
                params.put("mac", DeviceInfo.getMac(context));
                params.put("android_id", DeviceInfo.getAndroidId(context));
                params.put("imei", DeviceInfo.getImei(context));
                params.put("marketid", DeviceInfo.getMarketId(context));
                // Combines the map into the single string cached in deviceInfo; HashMap iteration
                // order is unspecified.
                deviceInfo = DeviceInfo.formatParams(params);
            }
            Logger.debug(TAG, "[HuDongJSInterface.getPhoneInfo] mDeviceInfo:"+deviceInfo);
            return deviceInfo;
        }


    };


    /**
     * Returning false from both hooks lets WebView run its default alert and prompt handling after
     * the message is logged.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.debug(TAG, "[onJsAlert] message:" + message);
            return false;
        }

        @Override
        public final boolean onJsPrompt(WebView view, String url, String message,
                                        String defaultValue, JsPromptResult result) {
            Logger.debug(TAG, "[onJsPrompt] message:" + message);
            return false;
        }

    };

}
