/*
 * Appends log lines to one text file per day and per process under nd/log in external storage,
 * when file logging is on and that directory already exists. writeLog is synchronized, which
 * serializes both the file appends and use of the shared date formats. Each call opens the file in
 * append mode, writes one line and any stack trace, then closes it. Failures are caught inside, so
 * logging never throws to the caller.
 */
package com.nd.vrlog.internal;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLogger {

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes; a file over this size is deleted before the next write,
     * so that write starts a new file.
     */
    public static final int MAX_LOG_SIZE = 8 * 1024 * 1024;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * isFileLog requires this directory to exist, and getLogFile's mkdirs runs only after that
     * check, so file output stays off until the directory is created elsewhere.
     */
    private static final File logDir = new File(Environment.getExternalStorageDirectory(), "nd/log");
    private static boolean fileLogEnabled = true;

    private static HandlerThread fileThread;
    private static Handler fileHandler;

    static {
        fileThread = new HandlerThread("VrLog@FileLogThread");
        fileThread.start();
        fileHandler = new Handler(fileThread.getLooper());
    }

    private static String levelLabel(int level) {
        String ret;
        switch (level) {
          case android.util.Log.ASSERT:
            ret = "A";
            break;
          case android.util.Log.ERROR:
            ret = "E";
            break;
          case android.util.Log.WARN:
            ret = "W";
            break;
          case android.util.Log.INFO:
            ret = "I";
            break;
          case android.util.Log.DEBUG:
            ret = "D";
            break;
          case android.util.Log.VERBOSE:
            ret = "V";
            break;
          default:
            ret = "UNKNOWN";
            break;
        }

        return ret;
    }

    public static File getLogDir() {
        return logDir;
    }

    private static File getLogFile() {
        // The name joins the yyyyMMdd form of the current day and the process id, e.g.
        // Log_<date>_1234.txt for pid 1234, so a new file begins each day and for each process.
        final File logFile = new File(Environment.getExternalStorageDirectory(),
                String.format("nd/log/Log_%s_%s.txt", fileNameFormat.format(new Date()), Process.myPid()));
        final File logPath = logFile.getParentFile();
        if (!logPath.exists()) {
            logPath.mkdirs();
        }
        return logFile;
    }

    public static void setIsFileLog(boolean isFileLog) {
        fileLogEnabled = isFileLog;
    }

    private static boolean isFileLog() {
        return fileLogEnabled && logDir.exists() && logDir.isDirectory();
    }

    private static String getProcessName() {
        return "?";
    }

    public static synchronized void writeLog(int level, String tag, String format, Object[] args, Throwable e) {
        PrintWriter writer = null;
        try {
            if (!isFileLog()) {
                return;
            }
            final File logFile = getLogFile();
            if (logFile.length() > FileLogger.MAX_LOG_SIZE) {
                logFile.delete();
            }
            writer = new PrintWriter(new FileWriter(logFile, true));
            format = String.format(format, args);
            // Line layout is time, pid-uid/process name, level letter/tag, then message, e.g.
            // "<time> 1234-10050/? I/MyTag hello".
            writer.println(String.format("%s %s-%s/%s %s/%s %s",
                    timeFormat.format(new Date()),
                    Process.myPid(), Process.myUid(), getProcessName(),
                    levelLabel(level), tag, format));
            if (e != null) {
                e.printStackTrace(writer);
                writer.println();
            }
        }
        catch (Throwable e1) {
            e1.printStackTrace();
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Throwable ignored) {}
            }
        }
    }
}
