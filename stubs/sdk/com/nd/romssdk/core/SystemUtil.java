package com.nd.romssdk.core;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;

/**
 * Stand-in for the device ROM's SDK (its system service exists only on the maker's ROM): here the
 * device has no such service, so nothing connects, no key verifies, no property is set and each
 * request is refused.
 */
public class SystemUtil {

    public static boolean isConnected() {
        return false;
    }

    public static boolean connect(Context context, ServiceConnection conn) {
        return false;
    }

    public static void disconnect() {
    }

    public static String systemProperties_get(String key) {
        return null;
    }

    public static void systemProperties_set(String key, String value) {
    }

    public static void activityManager_forceStopPackage(String packageName) {
    }

    public static Bitmap systemScreenshot(Context context) {
        return null;
    }

    public static void setLocationMode(int mode) {
    }

    public static boolean verify(String value) {
        return false;
    }

    public static int registerForbidStatusBar() {
        return -1;
    }

    public static int unregisterForbidStatusBar() {
        return -1;
    }
}
