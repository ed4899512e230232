package com.nd.android.smartcan.network.util;

import android.text.TextUtils;
import android.util.Log;

public class IpUtils {

    private static final String TAG = IpUtils.class.getSimpleName();

	public static String binaryArray2Ipv4Address(byte[] binaryIpv4Address){
		String ipv4AddressStr = "";
		for (int i = 0; i < binaryIpv4Address.length; i++) {
			ipv4AddressStr += (binaryIpv4Address[i] & 0xFF) + ".";
		}
		ipv4AddressStr = ipv4AddressStr.substring(0, ipv4AddressStr.length() -1);
		return ipv4AddressStr;
	}

	public static byte[] ipv4Address2BinaryArray(String  ipv4AddressStr){
		byte[] ipv4Address = new byte[4];
		String[] strLst = ipv4AddressStr.split("\\.");
		for(int i=0;i<strLst.length;i++){
			try {
				// A part that is not a number stays 0. The cast keeps only the low 8 bits, so 200
				// is stored as -56.
				ipv4Address[i] = (byte) Integer.parseInt(strLst[i]);
			} catch (NumberFormatException e) {
				// catch and do nothing;
			}
		}
		return ipv4Address;
	}

    public static boolean isIpFormat(String ipstring){
        String ip = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        return ipstring.matches(ip);
    }
    public static long parseIpAddress(String host) {
        if (host == null || host.equals("0") || TextUtils.isEmpty(host)) {
            return 0L;
        }

        host = host.trim();
        long[] ips = new long[4];

        int s = host.indexOf(".");
        int e = host.indexOf(".", s + 1);
        int m = host.indexOf(".", e + 1);

        try {
            ips[0] = Long.parseLong(host.substring(0, s));
            ips[1] = Long.parseLong(host.substring(s + 1, e));
            ips[2] = Long.parseLong(host.substring(e + 1, m));
            ips[3] = Long.parseLong(host.substring(m + 1));
        } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return (ips[0] << 24) + (ips[1] << 16) + (ips[2] << 8) + ips[3];
    }

    public static String longToIP(long ip) {

        StringBuffer sb = new StringBuffer("");
        // 直接右移24位
        sb.append(String.valueOf((ip >>> 24)));
        sb.append(".");
        // 将高8位置0，然后右移16位
        sb.append(String.valueOf((ip & 0x00FFFFFFL) >>> 16));
        sb.append(".");
        // 将高16位置0，然后右移8位
        sb.append(String.valueOf((ip & 0x0000FFFFL) >>> 8));
        sb.append(".");
        // 将高24位置0
        sb.append(String.valueOf((ip & 0x000000FFL)));
        return sb.toString();
    }
}
