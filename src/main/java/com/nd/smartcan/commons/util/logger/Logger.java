/*
 * Sends framework log lines to android.util.Log at debug, info, warning and error levels; each
 * Class overload tags its line with the class's simple name and passes it on to the matching
 * String-tag overload.
 */
package com.nd.smartcan.commons.util.logger;

import android.util.Log;

/**
 * Log output of the framework, through android.util.Log; a class is logged under its simple name.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf passes a null message on as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * An anonymous class has an empty simple name, so its lines get an empty tag.
     */
    public static void d(Class<?> cls, String msg) {
        d(cls.getSimpleName(), msg);
    }

    public static void i(Class<?> cls, String msg) {
        i(cls.getSimpleName(), msg);
    }

    public static void w(Class<?> cls, String msg) {
        w(cls.getSimpleName(), msg);
    }

    public static void e(Class<?> cls, String msg) {
        e(cls.getSimpleName(), msg);
    }
}
