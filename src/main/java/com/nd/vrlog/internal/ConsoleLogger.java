/*
 * Prints log lines to Android logcat while the shared static flag is on, formatting only when
 * arguments are given and appending the throwable's stack trace straight onto the message.
 */
package com.nd.vrlog.internal;

public final class ConsoleLogger {

    private static boolean consoleEnabled = true;

    public static boolean isConsoleLog() {
        return consoleEnabled;
    }

    public static void setConsoleLog(boolean isConsoleLog) {
        consoleEnabled = isConsoleLog;
    }

    public static void print(int level, String tag, String format, Object[] args, Throwable e) {
        if (consoleEnabled) {
            if (args != null && args.length > 0) {
                format = String.format(format, args);
            }
            if (e != null) {
                format += android.util.Log.getStackTraceString(e);
            }
            android.util.Log.println(level, tag, format);
        }
    }
}
