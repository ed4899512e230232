/*
 * Static wrapper over com.nd.romssdk.core.SystemUtil: each method forwards to the matching core
 * call. Each one catches both Exception and Error, logs the method name, prints the stack trace
 * and returns a fallback (false, 0, "", null or -1) or simply returns. Because of this, a caller
 * cannot tell a failed call from a genuine false, zero or empty result. Property reads and writes
 * prepend a fixed prefix to every key. The desktop mode and install result constants are declared
 * for callers and are not read in this class.
 */
package com.nd.romssdk.dev;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.util.Log;

public class SystemUtil {
    private static final String TAG = "DEV_SystemUtil";

    /**
     * Prepended to each property key; for example, "desktop.mode" becomes
     * "persist.sys.nd.desktop.mode".
     */
    private static final String PERSIST_KEY_PREFIX = "persist.sys.nd.";
    /**
     * Values for setDesktopMode and getDesktopMode; getDesktopMode returns 0 on failure, which is
     * neither mode.
     */
    public static final int DESKTOP_MODE_STUDY = 1;
    public static final int DESKTOP_MODE_PLAY = 2;
    
    public static final int INSTALL_ERROR_CODE_SUCCESS = 1;
    public static final int INSTALL_ERROR_CODE_FAILED = -1;
    public static final int INSTALL_ERROR_CODE_STORAGE_INSUFFICIENT = 4;
    public static final int INSTALL_ERROR_CODE_BLACKLIST_APP =5;
    public static final int INSTALL_ERROR_CODE_GET_PACKAGEINFO =6;
    public static final int INSTALL_ERROR_CODE_NOT_SUPPORT = 10001;

    /**
     * Returns false when the core call throws, the same value as a real not-connected result.
     */
    public static boolean isConnected() {
        try {
            return com.nd.romssdk.core.SystemUtil.isConnected();
        } catch (Exception e) {
            Log.d(TAG, "isConnected Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "isConnected Error");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Forwards the context and ServiceConnection, and returns false if the core call throws.
     */
    public static boolean connect(Context context, ServiceConnection conn) {
        try {
            return com.nd.romssdk.core.SystemUtil.connect(context, conn);
        } catch (Exception e) {
            Log.d(TAG, "connect Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "connect Error");
            e.printStackTrace();
        }
        return false;
    }

    public static void disconnect() {
        try {
            com.nd.romssdk.core.SystemUtil.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "disconnect Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "disconnect Error");
            e.printStackTrace();
        }
    }

    public static int getDesktopMode() {
        try {
            String result = com.nd.romssdk.core.SystemUtil
                    .systemProperties_get(PERSIST_KEY_PREFIX + "desktop.mode");
            // A null or non-numeric property makes Integer.valueOf throw NumberFormatException; it
            // is caught and the method returns 0.
            return Integer.valueOf(result);
        } catch (Exception e) {
            Log.d(TAG, "getDesktopMode Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "getDesktopMode Error");
            e.printStackTrace();
        }
        return 0;
    }

    public static void setDesktopMode(int mode) {
        try {
            // Mode is stored as a decimal string; for example, 2 becomes "2".
            com.nd.romssdk.core.SystemUtil.systemProperties_set(PERSIST_KEY_PREFIX
                    + "desktop.mode", Integer.toString(mode));
        } catch (Exception e) {
            Log.d(TAG, "setDesktopMode Exception , mode = " + mode);
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "setDesktopMode Error");
            e.printStackTrace();
        }
    }

    public static void forceStopPackage(String packageName) {
        try {
            // Failures are only logged; the caller gets no result to check.
            com.nd.romssdk.core.SystemUtil.activityManager_forceStopPackage(packageName);
        } catch (Exception e) {
            Log.d(TAG, "forceStopPackage Exception , packageName = " + packageName);
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "forceStopPackage Error");
            e.printStackTrace();
        }
    }

    public static String getSysProperty(String key) {
        try {
            // Key is prefixed before lookup; on failure "" comes back, the same as an empty
            // property.
            return com.nd.romssdk.core.SystemUtil
                    .systemProperties_get(PERSIST_KEY_PREFIX + key);
        } catch (Exception e) {
            Log.d(TAG, "getSysProperty Exception , name = " + key);
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "getSysProperty Error");
            e.printStackTrace();
        }
        return "";
    }

    public static void setSysProperty(String key, String value) {
        try {
            // Both key and value are logged on Exception, but only the method name on Error.
            com.nd.romssdk.core.SystemUtil
                    .systemProperties_set(PERSIST_KEY_PREFIX + key, value);
        } catch (Exception e) {
            Log.d(TAG, "setSysProperty Exception , name = " + key + ",value = " + value);
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "setSysProperty Error");
            e.printStackTrace();
        }
    }

    public static Bitmap screenshot(Context context) {
        Bitmap bt = null;
        try {
            // bt starts as null, so any throwable leaves the method returning null.
            bt = com.nd.romssdk.core.SystemUtil.systemScreenshot(context);
        } catch (Exception e) {
            Log.v(TAG, "screenshot Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "screenshot Error");
            e.printStackTrace();
        }
        return bt;
    }
    
    /**
     * 设置定位模式
     */
    public static void setLocationMode(int mode) {
        try {
            // Mode is passed through unchanged; failures are only logged.
            com.nd.romssdk.core.SystemUtil.setLocationMode(mode);
        } catch (Exception e) {
            Log.v(TAG, "setLocationMode Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "setLocationMode Error");
            e.printStackTrace();
        }
    }
    
    /**
     * 调用系统接口校验字符串
     */
    public static boolean verify(String value) {
        try {
            // Returns false on any throwable, the same as a failed check.
            return com.nd.romssdk.core.SystemUtil.verify(value);
        } catch (Exception e) {
            Log.v(TAG, "verify Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "verify Error");
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 注册禁用statusbar的服务
     */
    public static int registerForbidStatusBar() {
        try {
            // Returns -1 when the core call throws; otherwise the core result is passed through.
            return com.nd.romssdk.core.SystemUtil.registerForbidStatusBar();
        } catch (Exception e) {
            Log.v(TAG, "registerForbidStatusBar Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "registerForbidStatusBar Error");
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * 注销禁用statusbar的服务
     */
    public static int unregisterForbidStatusBar() {
        try {
            // Returns -1 when the core call throws, matching registerForbidStatusBar.
            return com.nd.romssdk.core.SystemUtil.unregisterForbidStatusBar();
        } catch (Exception e) {
            Log.v(TAG, "unregisterForbidStatusBar Exception");
            e.printStackTrace();
        } catch (Error e) {
            Log.d(TAG, "unregisterForbidStatusBar Error");
            e.printStackTrace();
        }
        return -1;
    }

}
