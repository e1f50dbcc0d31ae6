package com.lanrorex.p2p;

import android.content.Context;

import java.util.UUID;

public class P2PModule {
	
	private String mFifoPath;
	public String mPlayPath;
	public static final String TAG = "debugtag";
	
	private static P2PModule mP2pInstance = null;
	
    /**
     * libName only matters on first creation; later calls return the existing module.
     */
    public static P2PModule getInstance(String libName)  
    {  
        if (mP2pInstance == null) {  
        	mP2pInstance = new P2PModule(libName);        	 
        }  
        return mP2pInstance;  
    }  
    
    /**
     * Load the library first; initSDK and every other native call bind to it.
     */
    private P2PModule(String libName){
    	System.loadLibrary(libName);
    	p2pNativeInterface.initSDK();
    }
	
    // A random UUID stands in for the device id
    private String getMyUUID(){
    	return UUID.randomUUID().toString();
    }
    
	public void setAppInfo(String appId,String appKey,String appChannel,String appName){
		// The device id is a new random UUID on each call.
		p2pNativeInterface.setAppInfo(appId, appKey, getMyUUID(), appName);
	}
	
	/**
	 * 设置回调接口
	 */
    public void setP2PHandler(P2PHandler listener){
		p2pEventHandler.getInstance().setHandler(listener);
	}
		
   /**
    * Opens the P2P-path natively, using a fifo file under the app's files directory, and returns the play path.
    * 
    * @param appContext    Context of the APP, where you can get the abslute path of it.
    * @param url           P2P-path
    * @return              the play path reported by the native module
    */
	public String getPlayPath(Context appContext, String url){
		// The fifo file is named "extern" in the app's private files directory.
		mFifoPath = appContext.getFilesDir().getAbsolutePath() + "/extern";		
		p2pNativeInterface.openNative(mFifoPath, url);
		mPlayPath = p2pNativeInterface.getPlayPath();
		
		return mPlayPath;
	}
	
	
    public String getSDKVersion() {
        return p2pNativeInterface.getSDKVersion();
    }
    
	
	public double getCurrentPlayTime(){
		return p2pNativeInterface.getCurrentPlayTime();
	}
    
	
	public void closeModule (){
		p2pNativeInterface.closeNative();
		// The next getInstance then creates a new module and calls initSDK again.
		mP2pInstance = null;
	}

}
