package unnamed;

/**
 * SDK的全局配置: app key, 广告控制页地址, 以及新代码用到的服务器地址(宿主、示例和测试可以改指向).
 */
public class AppConfig {
    public static String channelListUrl = "http://api.vendor.example/thinko/channels";
    public static String pushUrl = "http://push.example/push";
    public static String statisticsUrl = "http://stats.vendor.example/thinko/event";

    private static String appKey;
    private static String adJsUrl;

    public static void setup(String key, String jsUrl) {
        appKey = key;
        adJsUrl = jsUrl;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAdJsUrl() {
        return adJsUrl;
    }
}
