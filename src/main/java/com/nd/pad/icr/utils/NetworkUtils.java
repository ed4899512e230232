package com.nd.pad.icr.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络工具类
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * 获取设备在WIFI上的IP地址，如"192.168.1.5"；没有WIFI地址时返回null
     */
    public static String getDeviceIp(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager == null ? null : manager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        int addr = wifiInfo.getIpAddress();
        return (addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >> 24) & 0xFF);
    }
}
