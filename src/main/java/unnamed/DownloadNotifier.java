/*
 * Shows a download's progress as a status-bar notification, shows toasts for start, success and
 * failure, and records analytics events, acting as the listener that FileDownloader2 calls.
 * onStart posts the notification and derives the display name, onProgress refreshes the percentage
 * at most every 200 ms, and onComplete or onError remove it. onComplete also opens the saved file
 * with a view intent and posts a separate tap-to-open notification. A cancel broadcast removes the
 * notification and sets the downloader's finished flag, which ends its read loop.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

public final class DownloadNotifier implements FileDownloader2.DownloadListener
{
    Context context;
    /**
     * The owner sets this so a cancel broadcast can stop the transfer; if it stays null,
     * cancelling only clears the notification.
     */
    public FileDownloader2 downloader;
    
    NotificationManager notificationManager;
    String notificationTag;
    /**
     * It is not assigned in this class, so until it is set, every post and cancel uses the tag
     * with id 0.
     */
    int notificationId;
    /**
     * 通知对象
     */
    Notification notification;
    /**
     * Once true, onProgress stops updating the notification; only collapseIfNeeded sets it, and
     * only on API 14+ when the notifier was built collapsible.
     */
    private boolean collapsed;
    private boolean collapsible;
    String fileName;
    String appName = "";
    
    public DownloadNotifier(Context context, String tag, boolean collapsible)
    {
        this.collapsed = false;
        this.collapsible = false;
        
        this.context = context;
        this.notificationTag = tag;
        this.collapsible = collapsible;
        this.notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
        this.notification = new Notification();
        this.notification.when = System.currentTimeMillis();
        // An empty intent gives the notification a non-null content intent, which
        // setLatestEventInfo reuses on each progress update.
        this.notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
    }

    /**
     * On a broadcast it removes the notification, logs download_cancel with the file name, and
     * sets finished so the download loop breaks after its next read.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
    	
        public final void onReceive(Context context, Intent intent)
        {
            if ((notificationManager != null) 
            		&& (notification != null))
            {
                notificationManager.cancel(notificationTag, notificationId);
            }
            collapseIfNeeded();
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", fileName);
            AnalyticsFacade.trackEvent(context, "download_cancel", params);
            if (downloader != null) {
                downloader.finished = true;
            }
        }
    };

    final void collapseIfNeeded()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
        		(!this.collapsed) && 
        		(this.collapsible))
        {
            this.collapsed = true;
        }
    }

    /**
     * 开始下载
     */
    public final void onStart(String url, String fileName)
    {
        // A non-null argument wins; otherwise a name from an earlier call is kept, and only when
        // there is none is a name guessed from the URL.
        if (fileName != null) {
            this.fileName = fileName;
        }

        if (this.fileName == null) {
            this.fileName = URLUtil.guessFileName(url, null, null);
        }

        if (!TextUtils.isEmpty(this.fileName)) {
        	// A trailing .apk or .APK is stripped for display, e.g. game.apk shows as game; other
        	// casings such as .Apk are kept.
        	if (this.fileName.endsWith(".apk") || this.fileName.endsWith(".APK")) {
        		appName = this.fileName.substring(0, this.fileName.length() - 4);
        	} else {
        		appName = this.fileName;
        	}
        }
        
        this.notificationManager.notify(this.notificationTag, this.notificationId, this.notification);
        // Toasts go through uiHandler so they run on the thread that created this notifier,
        // because onProgress, onComplete and onError arrive on the download thread.
        uiHandler.sendEmptyMessage(102);
    }
    
    long lastUpdateTime = 0;
    long lastToastTime = 0;
    int fakeProgress = 0;
    
    public final void onProgress(int downloaded, int contentLength)
    {
        // Updates are throttled to one per 200 ms; calls in between are dropped.
        if (System.currentTimeMillis() - lastUpdateTime > 200) {
            lastUpdateTime = System.currentTimeMillis();
            // The percentage is truncated to an int, e.g. 2,500,000 of 10,000,000 gives 25; an
            // unknown length of -1 makes it negative for any positive byte count.
            int progress = Double.valueOf((1.0D * downloaded / contentLength) * 100).intValue();
            // When no real percentage exists, a fake one rises by 6 at most once a second while
            // below 95 (6, 12, … 96); between those steps the value stays negative and nothing is
            // shown.
            if ((progress < 0) && (System.currentTimeMillis() - lastToastTime >= 1000) && (fakeProgress < 95)) {
                progress = fakeProgress += 6;
                lastToastTime = System.currentTimeMillis();
            }
            if ((progress >= 0) && (!collapsed))
            {
                this.notification.setLatestEventInfo(this.context, appName, progress + "%", this.notification.contentIntent);
                this.notificationManager.notify(this.notificationTag, this.notificationId, this.notification);
            }
        }
    }
    
    /**
     * The no-argument Handler binds to the creating thread's looper. Code 100 means complete, 101
     * means failed and 102 means started.
     */
    private Handler uiHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 100:
    			Toast.makeText(context.getApplicationContext(), appName+"下载完成", Toast.LENGTH_SHORT).show();
    			break;
    		case 101:
    			Toast.makeText(context.getApplicationContext(), appName+"下载失败!", Toast.LENGTH_SHORT).show();
    			break;
    		case 102:
    			Toast.makeText(context.getApplicationContext(), appName+"开始下载了呢", Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}
    	
    };
    
    public final void onComplete(String savePath, String fileName)
    {
    	if ((notificationManager != null) 
        		&& (notification != null))
        {
            notificationManager.cancel(notificationTag, notificationId);
        }
        collapseIfNeeded();
        uiHandler.sendEmptyMessage(100);
        Notification installNotification = new Notification();
        installNotification.tickerText = "下载完成";
        installNotification.when = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The path points at the final file named by the downloader, not at the .tmp file.
        File file = new File(new StringBuilder().append(savePath).append("/").append(fileName).toString());
        String mime = MimeTypeUtils.getMimeType(file);
        intent.setDataAndType(Uri.fromFile(file), mime);
        try
        {
            // The file is opened at once; if no app handles its type, the error is printed and the
            // notification below still offers the file.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
        HashMap<String, String> installParams = new HashMap<String, String>();
        installParams.put("name", fileName);
        AnalyticsFacade.trackEvent(context.getApplicationContext(), "install_app", installParams);
        installNotification.contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        installNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // A time-seeded random id keeps this auto-cancelling notification separate from the tag/id
        // pair used for progress.
        int randomId = (new Random(System.currentTimeMillis())).nextInt();
        notificationManager.notify(randomId, installNotification);
        
        HashMap<String, String> params = new HashMap<String, String>();
        // This uses the name stored in onStart, which can differ from the fileName argument logged
        // for install_app above.
        params.put("name", this.fileName);
        AnalyticsFacade.trackEvent(context.getApplicationContext(), "download_success", params);
    }

    public final void onError()
    {
    	if ((this.notificationManager != null) 
        		&& (this.notification != null))
        {
            this.notificationManager.cancel(this.notificationTag, this.notificationId);
        }
        collapseIfNeeded();
        // Only a toast and a download_faild event follow; no cause of the failure is passed in.
        uiHandler.sendEmptyMessage(101);
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", this.fileName);
        AnalyticsFacade.trackEvent(context.getApplicationContext(), "download_faild", params);
    }
}
