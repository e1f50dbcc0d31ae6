package com.selnofen.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.selnofen.net.NetworkManager;
import com.selnofen.networkutils.NetworkUtils;
import com.selnofen.push.SelnofenPlayerService;
import com.selnofen.types.DChannel;
import com.selnofen.types.SDKConf;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AdConfig;
import unnamed.AnalyticsFacade;
import unnamed.AppConfig;
import unnamed.CacheHolder;
import unnamed.CacheManager;
import unnamed.ChannelManager;
import unnamed.DataManager;
import unnamed.DeviceInfo;
import unnamed.FileUtils;
import unnamed.PlayerManager;
import unnamed.RequestQueueFactory;
import unnamed.SessionUtils;
import unnamed.StatisticsManager;

/**
 * ThinkoEnvironment:SDK运行环境类,全局单例,通过{@link #setUp(Context)}初始化,通过{@link #tearDown()}释放.
 */


public class ThinkoEnvironment {
    private int refCount;
    private JSONObject cachedJson;
    private HashMap<String, String> cachedParams;

    private int pendingCount = 0;



    private static boolean cleared = false;

    public static int STATUS_DEFAULT = 0;
    public static int STATUS_ACTIVE = 1;
    private static ThinkoEnvironment instance;

    private final static Object lock = new Object();
    private static ViewGroup fullscreenContainer;
    private static ViewGroup playerContainer;
    private static RelativeLayout.LayoutParams playerParams;
    private static ViewGroup overlayContainer;
    private static RelativeLayout.LayoutParams overlayParams;
    private static RelativeLayout.LayoutParams fullscreenParams;
    private static int overlayIndex;
    private String cachedPath;

    private RequestQueue requestQueue;
    private FileDownloader fileDownloader;

    private Context appContext;
    private boolean releasePending = false;
    private NetworkManager networkManager;

    private CacheManager cacheManager;
    private PlayerManager playerManager;
    private FileDownloader.DownloadController downloadController;
    private DataManager dataManager;
    private SDKConf sdkConfig;


    private ThinkoEnvironment(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * 获取SDK的配置信息类.
     */
    public static SDKConf getSdkConf(){
        if (instance != null) {
            if (instance.sdkConfig == null) {
                instance.sdkConfig = new SDKConf();
            }
            return instance.sdkConfig;
        }
        return null;
    }

    private synchronized void release() {
        refCount--;
        cachedJson = null;

        if (playerManager != null) {
            playerManager.callback = null;
            playerManager.active = false;
        }

        SessionUtils.reset();

        if (refCount == 0) {
            if (networkManager != null) {
                networkManager.reset();
                networkManager = null;
            }

            if (cacheManager != null) {
                FileUtils.deleteRecursively(cacheManager.context.getCacheDir().getAbsolutePath() + "/ad/");
                FileUtils.deleteRecursively(cacheManager.context.getCacheDir().getAbsolutePath() + "/xml/cnl/");
                this.cacheManager = null;
            }
        }

        if (downloadController != null) {
            downloadController.discard();
        }

        if (fileDownloader != null) {
            fileDownloader.clearAll();
            fileDownloader = null;
        }

        fullscreenContainer = null;
        fullscreenParams = null;
        overlayContainer = null;
        overlayParams = null;
        playerContainer = null;
        playerParams = null;
        overlayIndex = 0;
        cachedPath = null;

        playerManager = null;
        dataManager = null;
        sdkConfig = null;
    }



    /**
     * 初始化SDK环境.
     * @param context The instance of android context
     */
    public static void setUp(Context context) throws IllegalArgumentException {
        synchronized (lock) {
            if (instance == null) {
                instance = new ThinkoEnvironment(context);
                instance.refCount++;
                instance.sdkConfig = new SDKConf();
                instance.sdkConfig.mAppToken = DeviceInfo.getAppKey(context);
                instance.sdkConfig.mUUID = DeviceInfo.getUuid(context);

                if (TextUtils.isEmpty(instance.sdkConfig.mAppToken)) {
                    instance = null;
                    throw new IllegalArgumentException(
                            "appkey is null");
                }

                AnalyticsFacade.tracker = StatisticsManager.getInstance(context);

                AnalyticsFacade.tracker.onAppStart();

                SelnofenPlayerService.startWithAppKey(context, instance.sdkConfig.mAppToken,
                        instance.sdkConfig.mPushNotificationIconResourceId);

                Context applicationContext = context.getApplicationContext();
                CacheHolder.appContext = applicationContext;
                instance.cacheManager = new CacheManager(applicationContext);
                NetworkUtils.setContext(applicationContext);

                AdConfig.resetDefaults();
                AppConfig.setup(instance.sdkConfig.mAppToken, AdConfig.adControllerUrl);
                ChannelManager.getInstance(instance.appContext).loadAllAds();

                instance.appContext.getCacheDir();
                instance.appContext.getExternalCacheDir();
                instance.requestQueue = RequestQueueFactory.create(instance.appContext);
                instance.fileDownloader = new FileDownloader(instance.requestQueue, 1) {
                    @Override
                    public FileDownloadRequest buildRequest(String url, String storeFile) {
                        return new FileDownloadRequest(url, storeFile) {
                            @Override
                            public void prepare() {
                                addHeader("Accept-Encoding", "identity");
                                super.prepare();
                            }
                        };
                    }
                };

                SharedPreferences prefs = instance.appContext.getSharedPreferences("deleteAdVideoWeekly", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                long duration = currentTime - prefs.getLong("lastTime", currentTime);
                long nDay = duration / (24 * 60 * 60 * 1000);

                // 每周清理一次广告视频缓存
                if (nDay >= 7) {
                    clearVideoCache();
                }

                if (nDay >= 7 || !prefs.contains("lastTime")) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putLong("lastTime", currentTime);
                    edit.commit();
                }
            }
        }
    }

    public interface OnGetChannelsListener {
        public void getChannelList(DChannel[] channels);
    }

    /**
     * 释放SDK环境.
     */
    public static void tearDown() {
        synchronized (lock) {
            if (instance != null) {
                Context context = instance.appContext;
                AnalyticsFacade.tracker = StatisticsManager.getInstance(context);
                AnalyticsFacade.tracker.onAppStop();

                if (AnalyticsFacade.tracker != null) {
                    AnalyticsFacade.tracker.release();
                    AnalyticsFacade.tracker = null;
                }

                if (instance.releasePending) {
                    instance.releasePending = false;
                }

                instance.release();
                instance.appContext = null;
                instance = null;
            }
        }
    }

    public static FileDownloader getFileDownloader() {
        return instance != null ? instance.fileDownloader : null;
    }

    public static void setDownloadController(FileDownloader.DownloadController downloadController) {
        if (instance != null) {
            instance.downloadController = downloadController;
        }
    }

    public static String getVideoCachePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ThinkoSdk/video/";
    }

    private static void clearVideoCache() {
        String path = getVideoCachePath();
        if (!TextUtils.isEmpty(path)) {
            File videoPath = new File(path);
            if (videoPath.exists()) {
                File[] listFiles = videoPath.listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        listFiles[i].delete();
                    }
                }
            }
        }

    }

    public static void getChannelList(OnGetChannelsListener listener){
        if (instance != null) {
            ChannelManager channelManager = ChannelManager.getInstance(instance.appContext);
            channelManager.setChannelListener(listener);
            channelManager.loadChannelsAndEpg();
        }
    }

}
