/*
 * Queues a download of one ad video file through a shared Netroid FileDownloader. The constructor
 * takes the downloader and the cache path from ThinkoEnvironment and creates the cache directory
 * if it is missing. download() then adds the job and passes the returned controller to
 * ThinkoEnvironment.setDownloadController.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.selnofen.media.ThinkoEnvironment;

import java.io.File;

public final class AdVideoDownloader {

	private String url = null;
	private String fileName = null;
	private String savePath = null;
	private FileDownloader downloader = null;
	private File saveDir = null;

    /**
     * Read once when the class is initialized, so changing AdConfig.debugMode later does not
     * change logging in this class.
     */
    private static final boolean debug = AdConfig.debugMode;

	public AdVideoDownloader(String url, String fileName) {
		this.url = url;
		this.fileName = fileName;
		downloader = ThinkoEnvironment.getFileDownloader();
		savePath = ThinkoEnvironment.getVideoCachePath();
		// With an empty cache path, saveDir stays null and no directory is made.
		if (!TextUtils.isEmpty(savePath)) {
			saveDir = new File(savePath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}
		}
        if(debug) Log.e("DownLoadAdVideo","[init] mAdSavePath:" + savePath);
	}
	

	public final void download() {
		// A null or empty url skips the download without any callback.
		if (!TextUtils.isEmpty(url)) {
            if(debug) Log.e("DownLoadAdVideo","[adDownload] url:" + url);
            if(debug) Log.e("DownLoadAdVideo","[adDownload] path:" + savePath + fileName);
			// The target is plain string concatenation, so savePath needs a trailing separator:
			// "/cache/" + "a.mp4" gives "/cache/a.mp4", but "/cache" gives "/cachea.mp4".
			ThinkoEnvironment.setDownloadController(downloader.add(savePath + fileName, url, new Listener<Object>() {
                @Override
                public void onCancel(boolean isCancel) {
                    super.onCancel(isCancel);
                }

                @Override
                public void onError(NetroidError error) {
                    super.onError(error);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onProgressChange(long fileSize, long downloadedSize) {
                    super.onProgressChange(fileSize, downloadedSize);
                }

				@Override
				public void onSuccess(Object response) {
				}

			}));
		}

	}
}
