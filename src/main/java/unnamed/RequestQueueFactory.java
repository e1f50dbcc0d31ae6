package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.duowan.mobile.netroid.RequestQueue;

/**
 * 创建下载用的Netroid请求队列 (User-Agent: 包名/版本号).
 */
public final class RequestQueueFactory
{
    private static final int THREAD_POOL_SIZE = 2;

    public static RequestQueue create(Context ctx)
    {
        String userAgent = "netroid/0";
        try
        {
            String pName = ctx.getPackageName();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(pName, 0);
            userAgent = pName + "/" + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return new RequestQueue(THREAD_POOL_SIZE, userAgent);
    }
}
