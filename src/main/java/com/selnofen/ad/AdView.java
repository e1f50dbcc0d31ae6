package com.selnofen.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.AdConfig;
import unnamed.AdInfo;
import unnamed.AdListener;
import unnamed.StartingAdData;
import unnamed.StatsReporter;

public abstract class AdView extends RelativeLayout {
	private static final String TAG = AdView.class.getName();
	protected AdInfo adInfo;
	protected AdListener adListener;
	private long startTime;
	private long endTime;
	
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}
	
	protected final void setStartTime(long startTime){
		this.startTime = startTime;
	}
	
	protected final void setEndTime(long endTime){
		this.endTime = endTime;
	}
	
	public AdView(Context context) {
		super(context);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AdView(Context context, AttributeSet attrs, int theme) {
		super(context, attrs, theme);
	}
	
	/**
	 * Hide the ad and report its exposure.
	 */
	protected final void close() {
		setVisibility(View.GONE);
		reportExposure();
	}
	
	/**
	 * Report the click and hand the download url to the listener.
	 */
	protected final void handleAdClick() {
		reportClick();
		if (adListener != null && adInfo instanceof StartingAdData) {
			adListener.onDownloadApp(((StartingAdData) adInfo).downloadUrl, adInfo.title);
		}
	}
	
	protected final void reportExposure() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ExposureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ExposureTask().execute();
		}
	}
	
	final class ExposureTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (adInfo.id != null) {
				// exposure duration in seconds
				StatsReporter.reportStats("adexposure", AdConfig.adApiUrl, adInfo.id,
			    	    String.valueOf((float) ((endTime - startTime) / 1000.0)), adInfo.sourceId, getContext());
			}
			return null;
		}
		
	}
	
	protected final void reportClick() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ClickTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ClickTask().execute();
		}
	}
	
	final class ClickTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (adInfo.id != null) {
				StatsReporter.reportStats("adclick", AdConfig.adApiUrl, adInfo.id,
			    	    String.valueOf(0), adInfo.sourceId, getContext());
			}
			return null;
		}
		
	}
	
}
