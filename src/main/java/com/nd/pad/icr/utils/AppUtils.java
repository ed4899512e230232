/*
 * Static helpers for a few Android platform queries: showing a short toast, reading another
 * package's version code or PackageInfo by name, parsing an APK file on disk, telling whether the
 * current process is the update process, and reading a hardware serial. Each method stands alone,
 * and none keeps state besides the shared log tag. A missing package is logged as a warning and
 * reported as -1 or null rather than thrown.
 */
package com.nd.pad.icr.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.nd.pad.icr.utils.log.LogTag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 应用程序工具类
 * 
 */
public final class AppUtils {

    /**
     * log tag
     */
    private static final LogTag[] TAG = {LogTag.UTILS_ACTIVITY};

    /**
     * 构造函数
     */
    private AppUtils() {

    }

    /**
     * 显示Toast 默认显示时间
     *
     * @param context
     * @param text
     */

    public static void showToast(Context context, String text) {
        // The toast is built on the application context, so it holds no reference to a caller's
        // Activity.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the installed package's versionCode. If the package manager reports the name as not
     * installed, info stays null and the method returns the initial -1 after a warning log.
     */
    public static int getVersionCode(Context context, String packageName) {
        int versionCode = -1;
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            IcrLog.logTaggedWarn(TAG, "App " + packageName + " not installed.");
        }
        if (info != null) {
            versionCode = info.versionCode;
        }

        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, but returns the whole PackageInfo, or null when the package
     * is not installed.
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            IcrLog.logTaggedWarn(TAG, "App " + packageName + " not installed.");
        }

        return info;
    }

    public static PackageInfo getPackageArchiveInfo2(String filePath, Context context) {
        // Parses an APK file on disk rather than an installed package. GET_ACTIVITIES asks for the
        // activity list to be filled in, and the package manager gives null when the file cannot
        // be parsed.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        return packageInfo;
    }

    /**
     * True only when the current process name equals the update process name exactly. A null name
     * from getProcessName compares false.
     */
    public static boolean isUpdateProcess(Context context) {
        String processName = getProcessName(context);
        return "com.nd.pad.icr.update".equals(processName);
    }

    /**
     * Finds this process's name by matching its pid against the running app processes. Returns
     * null when no entry matches.
     */
    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String procName = null;
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                procName = processInfo.processName;

                break;
            }
        }
        return procName;
    }


    /**
     * 获取硬件信息
     * 
     * @return 如果为空返回Build.SERIAL
     */
    public static String getHardwareSerialCode() {

        StringBuffer serialCodeBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            Process process = null;
            // Runs cat on the USB serial sysfs file as a child process and collects its standard
            // output. Any failure, such as exec throwing, is printed and leaves the buffer as it
            // was.
            process = Runtime.getRuntime().exec("cat " + "/sys/class/android_usb/android0/iSerial");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            char[] content = new char[4096];
            int readSize;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk of up to
            // 4096 chars is appended in the order it is read.
            while ((readSize = bufferedReader.read(content)) > 0) {

                serialCodeBuffer.append(content, 0, readSize);
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // Closing in finally releases the process output stream even when reading throws.
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Falls back to Build.SERIAL when nothing was read, for example when cat printed nothing
        // or exec threw.
        return TextUtils.isEmpty(serialCodeBuffer.toString()) ? Build.SERIAL : serialCodeBuffer
                .toString();
    }

}
