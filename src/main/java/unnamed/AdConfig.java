/*
 * Holds process-wide ad settings in mutable static fields: a debug flag, two fixed durations in
 * milliseconds, and three endpoint URLs that resetDefaults puts back to their starting values.
 */
package unnamed;

public final class AdConfig {

    public static boolean debugMode = false;
    /**
     * 1 × 1000 × 60 × 30 = 1,800,000 ms (30 minutes); the release value below is 45 × 60,000 =
     * 2,700,000 ms (45 minutes).
     */
    public static final int ENVIRONMENT_TEST = 1 * 1000 * 60 * 30;
    public static final int ENVIRONMENT_RELEASE = 45 * 1000 * 60;

    /** 广告控制器url地址 */
    public static String adControllerUrl = "http://ad-cache.vendor.example/ad/AdSale/html_api/adController_android_600.html";
    /** 广告后台接口地址 */
    public static String adApiUrl = "http://ad.vendor.example/ad/Adv/api.php";
    /** 广告交易平台(hdt)请求地址 */
    public static String hdtUrl = "http://adm.icast.cn/nortb/hdt-imocha/request/?";
    
    /**
     * 还原为默认配置
     */
    public static void resetDefaults() {
        // Repeats the field initializer literals, so a change to any default must be made in both
        // places.
        debugMode = false;
        adControllerUrl = "http://ad-cache.vendor.example/ad/AdSale/html_api/adController_android_600.html";
        adApiUrl = "http://ad.vendor.example/ad/Adv/api.php";
        hdtUrl = "http://adm.icast.cn/nortb/hdt-imocha/request/?";
    }

}
