/*
 * Lazily builds one shared request queue with a disk cache and an HTTP stack, and returns that
 * same instance on later calls. createQueue picks the cache directory, builds the user agent and
 * the network stack, then starts the queue. appContext must be set before the first getInstance
 * call, because the package lookup and the fallback cache path both use it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.impl.client.HttpClientBuilder;

import java.io.File;

public final class CacheHolder
{
    private static HttpRequestQueue instance;
    public static Context appContext;

    public static HttpRequestQueue getInstance()
    {
        if (instance == null) {
			instance = createQueue(appContext);
		}
        return instance;
    }
    
    private static HttpRequestQueue createQueue(Context ctx)
    {

        File cacheDir;
        // External storage is used when it is mounted; otherwise the cache goes under the app's
        // internal files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	String path = Environment.getExternalStorageDirectory().getPath() + "/sdcache/";
        	ensureDirectory(path);
        	cacheDir = new File(path);
        }
        else
        {
        	String path = ctx.getFilesDir() + "/sdcache/";
        	ensureDirectory(path);
        	cacheDir = new File(path);
        }
        
        // This value is kept if the package lookup fails; otherwise it becomes the package name
        // and version code, e.g. name/42.
        String userAgent = "sdcache/0";
        try
        {
            String pName = ctx.getPackageName();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(pName, 0);
            userAgent = pName + "/" + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        HttpStack stack;
        // The user agent only reaches the Apache-client stack used below Gingerbread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	stack = new HurlStack();
        } else {
        	stack = new HttpClientStack(HttpClientBuilder.create().setUserAgent(userAgent).build());
        }
        BasicNetwork network = new BasicNetwork(stack);
        
        HttpRequestQueue queue = new HttpRequestQueue(new DiskBasedCache(cacheDir), network, (byte) 0);
        queue.context = appContext;
        queue.start();
        
        return queue;
    }
    
    /**
     * 确保目录的存在，如果不存在，会对目录进行 创建
     * @param path
     * @return
     */
    private static boolean ensureDirectory(String path)
    {
        File dir = new File(path);
        // A missing directory is created; a path that exists as a file returns false. createQueue
        // ignores the result.
        if (!dir.exists()) {
			return dir.mkdirs();
		} else if (!dir.isDirectory()) {
			return false;
		}
        return true;
    }
}
