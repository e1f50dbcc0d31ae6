package com.lanrorex.p2p;

/**
 * 保存P2P模块当前的回调接口.
 */
public class p2pEventHandler {

	private static p2pEventHandler mInstance = null;
	private P2PHandler mHandler;

	public static synchronized p2pEventHandler getInstance() {
		if (mInstance == null) {
			mInstance = new p2pEventHandler();
		}
		return mInstance;
	}

	public void setHandler(P2PHandler handler) {
		mHandler = handler;
	}

	public void removeHandler() {
		mHandler = null;
	}
}
