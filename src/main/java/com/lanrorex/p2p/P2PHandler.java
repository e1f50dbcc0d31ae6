package com.lanrorex.p2p;

import android.os.Handler;
import android.os.Looper;

/**
 * P2P模块的事件回调, 在主线程处理.
 */
public class P2PHandler extends Handler {

	public P2PHandler() {
		super(Looper.getMainLooper());
	}
}
