package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for the Bugly crash-report SDK. The real SDK sends its reports to Bugly's server, which
 * can't be had here (and the app id is a placeholder): it then fails in its own upload thread. This
 * one sends nothing: a caught exception handed to it is printed, and the app's own crash log
 * (AppApplication) is written as before.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }

    public static void postCatchedException(Throwable thr) {
        thr.printStackTrace();
    }
}
