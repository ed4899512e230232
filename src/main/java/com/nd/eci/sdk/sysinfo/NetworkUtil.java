package com.nd.eci.sdk.sysinfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * The Wi-Fi link speed in Mbps, 0 when there is no Wi-Fi connection or its speed is unknown.
     */
    public static int getLinkSpeed(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();

        return info == null ? 0 : Math.max(info.getLinkSpeed(), 0);
    }
}
