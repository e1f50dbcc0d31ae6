package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.Request;
import com.selnofen.networkutils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatsReporter {
    /**
     * 上报请求的log头
     */
    private static final String TAG = StatsReporter.class.getName();

    /**
     * 上报统计数据
     *
     * @param action   类型
     * @param apiUrl   上报url
     * @param videoid  视频id
     * @param seektime seek时间，为空时为0
     * @param info     上报字段
     * @param context  上下文
     */
    public static void reportStats(String action, String apiUrl, String videoid,
                                   String seektime, String info, Context context) {
        // cpid is always "0". videoid and time fall back to "0" when null.
        HashMap<String, String> params = new HashMap<String, String>();
        String cpid = "0";
        String videoId = "0";
        String time = "0";
        if (videoid != null) {
            videoId = videoid;
        }
        if (seektime != null) {
            time = seektime;
        }
        params.put("a", action);
        params.put("cpid", cpid);
        params.put("videoid", videoId);
        params.put("time", time);
        // composeRequestParams starts with "?", so apiUrl must not already carry a query. info is
        // appended as-is after "&", so it must already be encoded key=value pairs. A null info
        // appends the text "null".
        apiUrl = new StringBuilder(apiUrl).append(
                composeRequestParams(params, context)).append("&")
                .append(info).toString();
        Logger.log(TAG, "[reportStatsData] url:" + apiUrl);
        NetworkUtils.getDataFromNet(apiUrl, Request.Method.GET, null, null,
                null, false, null);
    }

    /**
     * 拼接并编码网络请求参数
     *
     * @param params 参数表
     * @param context
     *            上下文
     * @return 请求数据字串
     */
    private static String composeRequestParams(HashMap<String, String> params,
                                               Context context) {
        // pi stays null when the package lookup fails, and both version fields then report
        // "UNKNOWN".
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(dm);
        // Height comes first in resolution, so a 1080-wide, 1920-tall display gives "1920x1080".
        // reslevel is "3" when the pixel count reaches 640*240 = 153600, otherwise "2".
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // deviceid
        String deviceid = "0";
        // deviceid is always sent as "0".
        params.put("deviceid", deviceid);
        // app key
        params.put("app_key", AppConfig.getAppKey());
        // app版本号
        params.put("app_ver",
                pi == null ? "UNKNOWN" : String.valueOf(pi.versionCode));
        // 获取UUID
        params.put("uuid", DeviceInfo.getUuid(context));
        // 手机型号
        params.put("dmodel", Build.MODEL);
        // 手机appversion
        params.put("appver", pi == null ? "UNKNOWN" : pi.versionName);
        // 手机os版本
        params.put("osver", Build.VERSION.RELEASE);
        // 手机系统
        params.put("platform", "android");
        // 手机生产厂商
        params.put("manufacturer", Build.MANUFACTURER);
        // 获取分辨率
        params.put("resolution", height + "x" + width);
        // 分辨率级别
        params.put("reslevel", height * width >= 640 * 240 ? "3" : "2");
        // 获取网络类型
        params.put("net", DeviceInfo.getNetType(context));
        // 获取系统IMSI
        params.put(
                "imsi",
                ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE))
                        .getSubscriberId());
        // 获取系统mac
        params.put("mac", DeviceInfo.getMac(context));
        // 获取系统ANDROID_ID
        params.put("android_id", DeviceInfo.getAndroidId(context));
        // 获取IMEI
        params.put("imei", DeviceInfo.getImei(context));
        //get marketid
        params.put("marketid", DeviceInfo.getMarketId(context));
        // 字符串编码
        StringBuilder requestParams = new StringBuilder("?");
        // HashMap order is unspecified, so the parameter order in the query varies. Values are
        // UTF-8 encoded and keys are not, and a null value is sent as UNKNOWN.
        Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
        try {
            Map.Entry<String, String> entry;
            while (i.hasNext()) {
                entry = i.next();
                requestParams.append(entry.getKey()).append("=");
                if (entry.getValue() != null) {
                    requestParams.append(
                            URLEncoder.encode(entry.getValue(), "UTF-8"))
                            .append("&");
                } else {
                    requestParams.append("UNKNOWN&");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Drops the "&" left after the last entry.
        String result = requestParams.deleteCharAt(requestParams.length() - 1)
                .toString();
        Logger.log(TAG, "[composeAndEncodeRequestParams] requestParams:" + result);
        return result;
    }

    /**
     * 生成用于请求统计接口的参数
     */
    public static String buildDeviceQuery(Context ctx, String appkey) {
        // Any exception stops the building, and whatever was appended so far is returned, so the
        // query may be partial.
        StringBuffer params = new StringBuffer();
        try{
            //appkey
            params.append("id=" + appkey);
            //ua
            {
                String myua = android.os.Build.MODEL;
                // The model is cut to its first 32 bytes in the platform charset and then decoded
                // as UTF-8. A cut inside a multi-byte character decodes to a replacement
                // character.
                byte[] bys = myua.getBytes();
                if(bys.length > 32) {
                    byte[] bytes = new byte[32];
                    System.arraycopy(bys,0,bytes,0,bytes.length);
                    myua = new String(bytes,"UTF-8");
                }else{
                    byte[] bytes = new byte[bys.length];
                    System.arraycopy(bys,0,bytes,0,bytes.length);
                    myua = new String(bytes,"UTF-8");
                }
                params.append("&ua="+ URLEncoder.encode(myua,"UTF-8"));
            }
            params.append("&os=1");
            //osv
            {
                String myosv = android.os.Build.VERSION.RELEASE;
                // The OS release is cut to its first 20 characters.
                if( myosv.length() > 20 )
                    myosv = myosv.substring(0, 20);
                params.append("&osv=" + URLEncoder.encode(new String(myosv.getBytes(),"UTF-8"), "UTF-8"));
            }
            //screen size
            {
                // scrn-w is the shorter side and scrn-h the longer, so the result does not depend
                // on orientation. 1080x1920 gives w=1080, h=1920 in either orientation.
                params.append("&scrn-w="+ ((ctx.getResources().getDisplayMetrics().widthPixels > ctx.getResources().getDisplayMetrics().heightPixels)?ctx.getResources().getDisplayMetrics().heightPixels:ctx.getResources().getDisplayMetrics().widthPixels));
                params.append("&scrn-h="+ ((ctx.getResources().getDisplayMetrics().widthPixels > ctx.getResources().getDisplayMetrics().heightPixels)?ctx.getResources().getDisplayMetrics().widthPixels:ctx.getResources().getDisplayMetrics().heightPixels));
            }
            //gps position
            {
                Location loc = null;
                LocationManager locMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                Criteria c = new Criteria();
                c.setAccuracy(Criteria.ACCURACY_FINE);
                c.setAltitudeRequired(false);
                c.setBearingRequired(false);
                c.setCostAllowed(true);
                c.setPowerRequirement(Criteria.POWER_LOW);
                // A location is looked up only while the GPS provider is enabled, with the network
                // fix as a fallback. Otherwise no gps field is sent. A SecurityException here ends
                // the query through the outer catch.
                if ( locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
                    loc = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if( loc == null) {
                        loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if( loc!= null ) {
                    double longitude = loc.getLongitude();
                    double latitude = loc.getLatitude();
                    String longitudeText, latitudeText;

                    // Longitude comes first, with ten fixed decimals: 116.4 and 39.9 give
                    // gps=116.4000000000,39.9000000000.
                    DecimalFormat format = new DecimalFormat("######0.0000000000");
                    longitudeText = format.format(longitude);
                    latitudeText = format.format(latitude);

                    params.append("&gps=" + longitudeText + "," +  latitudeText);
                }
            }
            //Capability
            {
                // v, t and g are always present. s, c and w depend on the checks below.
                params.append("&funcs=");
                params.append("v");
                //has time?
                params.append("t");
                //has gps?
                params.append("g");
                //has sms?
                if (SmsManager.getDefault() != null) {
                    params.append("s");
                }
                //has phone?
                if (ctx.getSystemService(Context.TELEPHONY_SERVICE) != null) {
                    params.append("c");
                }
                //has wifi?
                if(DeviceInfo.hasWifi(ctx)){
                    params.append("w");
                }
            }
            //for imei & androidid & mac
            {
                // Only the first non-null of imei, androidId and mac is sent, in that order,
                // without URL encoding.
                String imei = DeviceInfo.getImei(ctx);
                String androidId = DeviceInfo.getAndroidId(ctx);
                String mac = DeviceInfo.getMac(ctx);
                if( imei != null ) {
                    params.append("&imei=" + imei);
                } else if (androidId != null) {
                    params.append("&androidid=" + androidId);
                } else if (mac != null) {
                    params.append("&mac=" + mac);
                }
            }
            params.append("&sub-id=imocha");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return params.toString();
    }
}
