package com.selnofen.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.DeviceInfo;
import unnamed.FileStore;
import unnamed.BaseJsInterface;
import unnamed.Logger;

public class AdWebView extends WebView {

    private final static String TAG = AdWebView.class.getSimpleName();
    private Context context;
    private String phoneInfo;
    
    private FileStore dataCache;
    private String cacheDir;
    /** the ad page loaded into this view; the page now shown in it (the ad views' clients set it as each page starts) */
    volatile String adUrl;
    volatile String pageUrl;

    public AdWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        Logger.log(TAG, "[init]");
        addJavascriptInterface(jsBridge, "BaseAdInterface");
        setWebChromeClient(chromeClient);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        
        dataCache = new FileStore(context);
        cacheDir = dataCache.filesDir;
    }

    @Override
    public void loadUrl(String url) {
        adUrl = url;
        pageUrl = url;
        super.loadUrl(url);
    }

    /**
     * Whether the page now shown comes from the origin of the ad page loaded into this view: only it may use the
     * bridges.
     */
    final boolean isAdPage() {
        String ad = adUrl;
        String page = pageUrl;
        return ad != null && page != null && origin(ad).equals(origin(page));
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(url);
        return (uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort()).toLowerCase(Locale.US);
    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                JsResult result) {
            Logger.log(TAG, "[onJsAlert] message:" + message);
            
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            Logger.log(TAG, "[onJsPrompt] message:" + message);
            
            return false;
        }
    };

    private BaseJsInterface jsBridge = new BaseJsInterface() {
        @JavascriptInterface
        public String getPhoneInfo() {
            if (!isAdPage()) {
                return null;
            }
            if (phoneInfo == null) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                Logger.log(TAG, "[getPhoneInfo] density:" + dm.density
                        + "\ndensityDpi:" + dm.densityDpi + "\nw:" + width
                        + "\nh:" + height + "\n");

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("deviceid", String.valueOf(0));
                params.put("app_key", AppConfig.getAppKey());
                params.put("app_ver", packageInfo == null ? "UNKNOWN"
                        : String.valueOf(packageInfo.versionCode));
                params.put("uuid", DeviceInfo.getUuid(context));
                params.put("dmodel", Build.MODEL);
                params.put("appver", packageInfo == null ? "UNKNOWN"
                        : packageInfo.versionName);
                params.put("osver", Build.VERSION.RELEASE);
                params.put("platform", "android");
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("resolution", height + "x" + width);
                params.put("reslevel", (width * height >= (320 * 480)) ? "3"
                        : "2");
                params.put("net", DeviceInfo.getNetType(context));
                params.put("imsi",
                        ((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getSubscriberId());
                params.put("mac", DeviceInfo.getMac(context));
                params.put("android_id", DeviceInfo.getAndroidId(context));
                params.put("imei", DeviceInfo.getImei(context));
                params.put("marketid", DeviceInfo.getMarketId(context));
                phoneInfo = DeviceInfo.formatParams(params);
            }
            return phoneInfo;
        }
        
        
        @JavascriptInterface
        public void setDataCache(String key, String json) {
            Logger.log(TAG, "[setDataCache] key:" + key + " json:" + json);
            if (!isAdPage()) {
                return;
            }
            // only the key's last name segment names the file, so it stays in the cache folder
            final String filename = new File(key).getName() + ".txt";
            FileStore.deleteFile(cacheDir, filename);
            try {
                FileStore.createFile(cacheDir, filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileStore.appendToFile(json, cacheDir, filename);
        }
        
        
        @JavascriptInterface
        public String getDataCache(String key) {
            if (!isAdPage()) {
                return "undefined";
            }
            final String filename = new File(key).getName() + ".txt";
            String json = FileStore.readLastLine(cacheDir, filename);
            
            if (TextUtils.isEmpty(json)) {
                json = "undefined";
            }
            
            Logger.log(TAG, "[getDataCache] key:" + key + " value:" + json);
            return json;
        }
        
        
        @JavascriptInterface
        public boolean removeDataCache(String key) {
            if (!isAdPage()) {
                return false;
            }
            final String filename = new File(key).getName() + ".txt";
            boolean ret = FileStore.deleteFile(cacheDir, filename);
            
            Logger.log(TAG, "[removeDataCache] key:" + key + " ret:" + ret);
            return ret;
        }
    };
}
