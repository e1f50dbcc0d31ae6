/*
 * Listens for system broadcasts and drives the push service from them: after boot it starts the
 * service with defaults, and after a connectivity change it either restarts the service with a
 * polling interval suited to the network type or stops it when no network is active.
 */
package com.selnofen.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class PushConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                SelnofenPlayerService.start(context);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (networkInfo != null) {
                    int interval = -1;
                    // Mobile networks poll every 30 × 60000 = 1,800,000 ms, which is 30 minutes;
                    // other networks send -1, which onStartCommand ignores, so the client keeps
                    // its current interval.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        interval = 30 * 60000;
                    }
                    SelnofenPlayerService.startWithInterval(context, interval);
                } else {
                    SelnofenPlayerService.stop(context);
                }
            }
        }
    }
}
