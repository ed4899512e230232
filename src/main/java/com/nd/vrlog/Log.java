/*
 * Static logging facade. Each level method passes the same level, tag, format, arguments and
 * throwable to both the file writer and the console printer. Each of those checks its own static
 * on/off flag, so one call may reach both outputs, one, or neither. setLogType sets the two flags
 * together for all callers. Two-argument overloads pass no arguments and no throwable, and
 * one-argument overloads take their tag from the call stack.
 */
package com.nd.vrlog;

import com.nd.vrlog.internal.ConsoleLogger;
import com.nd.vrlog.internal.FileLogger;
import com.nd.vrlog.internal.TagResolver;

public class Log extends TagResolver {

    public enum LOG_TYPE {
        /**
         * 日志输出为日志文件方式
         */
        FILE_LOG,

        /**
         * 日志输出为控制台方式
         */
        CONSOLE_LOG,

        /**
         * 同时输出为日志文件，以及控制台日志
         */
        BOTH,

        /**
         * 不输出日志
         */
        NONE
    }

    public static void setLogType(LOG_TYPE logType) {
        // A null logType throws NullPointerException at this switch, and the default branch turns
        // both outputs on, the same as BOTH.
        switch (logType) {
          case CONSOLE_LOG:
            FileLogger.setIsFileLog(false);
            ConsoleLogger.setConsoleLog(true);
            break;
          case FILE_LOG:
            FileLogger.setIsFileLog(true);
            ConsoleLogger.setConsoleLog(false);
            break;
          case BOTH:
            FileLogger.setIsFileLog(true);
            ConsoleLogger.setConsoleLog(true);
            break;
          case NONE:
            FileLogger.setIsFileLog(false);
            ConsoleLogger.setConsoleLog(false);
            break;
          default:
            FileLogger.setIsFileLog(true);
            ConsoleLogger.setConsoleLog(true);
            break;
        }
    }

    public static void info(String tag, String format, Object[] args, Throwable e) {
        FileLogger.writeLog(android.util.Log.INFO, tag, format, args, e);
        ConsoleLogger.print(android.util.Log.INFO, tag, format, args, e);
    }

    /**
     * With null args the console prints msg as given, without passing it through String.format.
     */
    public static void info(String tag, String msg) {
        info(tag, msg, null, null);
    }

    public static void info(String msg) {
        // getDefTag reads stack frame 2, which is this method's caller only because the call is
        // made right here; moving the call into another helper would tag the wrong frame.
        info(getDefTag(), msg);
    }

    public static void warn(String tag, String format, Object[] args, Throwable e) {
        FileLogger.writeLog(android.util.Log.WARN, tag, format, args, e);
        ConsoleLogger.print(android.util.Log.WARN, tag, format, args, e);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null, null);
    }

    public static void warn(String msg) {
        warn(getDefTag(), msg);
    }

    public static void debug(String tag, String format, Object[] args, Throwable e) {
        FileLogger.writeLog(android.util.Log.DEBUG, tag, format, args, e);
        ConsoleLogger.print(android.util.Log.DEBUG, tag, format, args, e);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null, null);
    }

    public static void debug(String msg) {
        debug(getDefTag(), msg);
    }

}
