/*
 * Declares static native entry points, which resolve only after the native library is loaded, plus
 * a Wi-Fi check that always returns true and an update hook run on its own thread.
 */
package com.lanrorex.p2p;

public class p2pNativeInterface {

	private static final String TAG = "exatech";
	
	static public native void initSDK();
	
	static public native void setAppInfo(String appId,String appKey,String deviceId,String appName);
	
	static public native void openNative(String fifopath, String url);
	
	static public native void closeNative();
	
	static public native String getSDKVersion();
	
	static public native String getPlayPath();
	
	static public native double getCurrentPlayTime();
	
	static public boolean isWifiState() {
		return true;
	}

	/**
	 * Each call starts a new FifoUpdater; its run only calls Thread.run, which does nothing since
	 * no Runnable was given.
	 */
	static public void checkUpdater(int arch){
		FifoUpdater updater = new FifoUpdater(arch);
		updater.start();
	}
	static class FifoUpdater extends Thread {
		
		private String nativeDir = null;
		private String deviceImei = null;
		private String apkVersion = null;
		private int archType;

		public FifoUpdater(int arch) {
			this.archType = arch;
		}

		@Override
		public void run() {

			super.run();
		}
		public int getFileFromServer(final String updaterFlag)throws Exception {

			return 0;
		}
	}		
}
