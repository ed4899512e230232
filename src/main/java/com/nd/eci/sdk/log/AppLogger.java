/*
 * Wraps log4j for the SDK. Loading the class fetches the "adhocsdk" logger and configures output
 * both to a rotating file under external storage and to logcat. The level methods write to that
 * fixed logger or to a logger named by a tag. Most of them catch exceptions and print them, so a
 * logging failure does not reach the caller. The infoFormat helpers fill slf4j-style placeholders
 * before logging.
 */
package com.nd.eci.sdk.log;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class AppLogger {
    static Logger logger;
    static AppLogger instance;

    static {
        logger = Logger.getLogger("adhocsdk");
        instance = new AppLogger();

        // Errors while building the path or configuring output are only printed, so loading the
        // class, and every logging call that triggers it, still succeeds.
        try {
            String logPath = Environment.getExternalStorageDirectory() + File.separator + "eci" + File.separator
                    + "logs" + File.separator + "nett.log";

            AppLogger.setLogPath(logPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Configures log4j through LogConfigurator: all levels pass, and each line carries the date,
     * the level padded to five characters, the last two parts of the logger name, and the message.
     * The file rolls over at 50 * 1024 * 1024 = 52428800 bytes with up to 5 backups, is flushed on
     * each write, and is copied to logcat. Calling it again applies the new path.
     */
    public static void setLogPath(String logPath) {
        try {
            LogConfigurator appender = new LogConfigurator();
            appender.setFileName(logPath);
            appender.setRootLevel(Level.ALL);
            appender.setFilePattern("%d %-5p [%c{2}] %m%n");
            appender.setMaxFileSize(50 * 1024 * 1024);
            appender.setMaxBackupSize(5);
            appender.setImmediateFlush(true);
            appender.setUseFileAppender(true);
            appender.setUseLogCatAppender(true);
            appender.configure();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void debug2(String message) {
        try {
            logger.debug(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void warn2(String message) {
        try {
            logger.warn(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void error2(String message) {
        try {
            logger.error(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void debugWithTag(String tagName, String message) {
        try {
            // log4j returns the same Logger for the same name, so looking it up on each call
            // creates no new loggers.
            Logger logger = Logger.getLogger(tagName);
            logger.debug(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void infoWithTag(String tagName, String message) {
        try {
            Logger logger = Logger.getLogger(tagName);
            logger.info(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void warnWithTag(String tagName, String message) {
        try {
            Logger logger = Logger.getLogger(tagName);
            logger.warn(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void errorWithTag(String tagName, String message) {
        try {
            Logger logger = Logger.getLogger(tagName);
            logger.error(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the instance made in the static block; every logging method here is static, so
     * logging does not require it.
     */
    public static AppLogger getLogger() {
        return instance;
    }

    /**
     * MessageFormatter replaces each "{}" in order; for example, ("took {} ms", 42) logs "took 42
     * ms". Unlike the level methods, these overloads do not catch exceptions.
     */
    public static void infoFormat(String fmt, Object arg) {
        FormattingTuple ft = MessageFormatter.format(fmt, arg);

        logger.info(ft.getMessage(), ft.getThrowable());
    }

    public static void infoFormat(String fmt, Object arg1, Object arg2) {
        FormattingTuple ft = MessageFormatter.format(fmt, arg1, arg2);

        logger.info(ft.getMessage(), ft.getThrowable());
    }

    /**
     * If the last argument is a Throwable that no placeholder uses, MessageFormatter returns it
     * separately and it is logged with its stack trace.
     */
    public static void infoFormat(String fmt, Object... argArray) {
        FormattingTuple ft = MessageFormatter.format(fmt, argArray);

        logger.info(ft.getMessage(), ft.getThrowable());
    }
}
