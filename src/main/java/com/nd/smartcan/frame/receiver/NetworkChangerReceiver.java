/*
 * Turns each connectivity broadcast into a NetWorkMonitor update: with a connected active network
 * it records that network's type and then reports a connection, otherwise it reports a
 * disconnection.
 */
package com.nd.smartcan.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.frame.util.NetWorkMonitor;

/**
 * Hears connectivity changes and tells NetWorkMonitor whether the network is up, and its type.
 */
public class NetworkChangerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled as no active network, so it ends in the
        // disconnected branch.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            NetWorkMonitor.instance().setCurrentType(info.getType());
            NetWorkMonitor.instance().networkConnected();
        } else {
            NetWorkMonitor.instance().networkDisconnected();
        }
    }
}
