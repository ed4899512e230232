/*
 * Reports whether the device has a connected active network, asking the system connectivity
 * service through the app that SdkManager holds.
 */
package com.nd.smartcan.datalayer.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.datalayer.manager.SdkManager;

/**
 * The device state the data layer decides by.
 */
public final class SdkEnvironment {

    private SdkEnvironment() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) SdkManager.sharedManager().getApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
