/*
 * Static helpers drive the app's self-update. They check network state, build local file paths for
 * a full APK or a patch from a VersionInfo, check downloads by size and MD5, and rebuild a full
 * APK by applying a downloaded patch to the installed APK. They also schedule the repeating alarm
 * that starts ApkUpdateCheckService, broadcast update results, and cache details of the last
 * download. mergeIncrementPatch and isFileValid both rely on the path builders and on
 * calculateMd5/verifyMd5. saveDownloadInfo, getSaveVersionInfo and isNewVersion share five default
 * shared-preference keys, so a VersionInfo written by one can be read back and compared by the
 * others.
 */
package com.nd.pad.icr.service.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.sdp.android.increment.AppFactoryApplyPatch;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.datatransfer.utils.FileUtils;
import com.nd.smartcan.frame.update.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/**
 * 应用升级相关工具方法
 */
public final class ApkUpdateUtils {
    /**
     * Every log call in this class passes both tags, so update and download messages appear under
     * either tag.
     */
    private static final LogTag[] logTags =
            new LogTag[]{LogTag.APP_UPDATE, LogTag.APP_UPDATE_DOWNLOAD};

    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private ApkUpdateUtils() {
        // No op.
    }

    /**
     * Only the currently active network is considered; when there is none, getActiveNetworkInfo
     * returns null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Reports the Wi-Fi connection state, whether or not Wi-Fi is the active network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo
                = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * 从URL地址中获取文件名
     *
     * @param filepath URL地址
     * @return 文件名
     */
    public static String getFileNameFromUrl(String filepath) {
        String fileUrl = "";
        if (TextUtils.isEmpty(filepath)) {
            fileUrl = "";
        } else {
            // Backslashes become slashes so that Windows-style separators split the same way as
            // URL separators.
            String normalizedUrl = filepath.replace("\\", "/").toLowerCase().trim();
            // With no separator at all, the input is returned as given, not lowercased or trimmed.
            fileUrl = filepath;
            int start = normalizedUrl.lastIndexOf("/");
            if (start >= 0) {
                fileUrl = normalizedUrl.substring(start + "/".length());
            }
        }

        return fileUrl;
    }

    /**
     * 判断已下载的文件是否有效
     *
     * @param url     已下载文件的本地路径
     * @param verInfo 文件信息
     * @return true：文件有效;false：文件无效
     */
    public static boolean isFileValid(String url, VersionInfo verInfo) {
        // A null verInfo, an empty checksum or an empty path gives false without touching the
        // disk. The checks then run from cheapest to costliest: existence, exact byte length, MD5.
        boolean isValid = false;

        if (null != verInfo
                && !TextUtils.isEmpty(verInfo.checksum)
                && !TextUtils.isEmpty(url)) {
            // file是否存在
            File file = new File(url);
            if (!file.exists()) {
                IcrLog.logTaggedDebugFile(logTags, "文件不存在");
                return false;
            }

            // file长度是否相同
            long serverLength = StringUtils.toLong(verInfo.size);
            if (file.length() != serverLength) {
                IcrLog.logTaggedDebugFile(logTags, "文件长度不匹配，"
                        + "本地文件长度=" + file.length()
                        + ",服务端给出的长度=" + serverLength);
                return false;
            }

            // md5校验
            String localChecksum = calculateMd5(file);
            String serverChecksum = verInfo.checksum;
            isValid = verifyMd5(localChecksum, serverChecksum);
        }
        return isValid;
    }

    /**
     * 获取文件下载路径
     */
    public static String getApkDownloadPath(Context context,
                                            VersionInfo verInfo) {
        // The base directory is the app's external files dir, or the SD root plus "/download/"
        // when that dir is unavailable. If FileUtils.getSDPath() returns null, the base stays ""
        // and the result is a relative path. Example: a URL ending in "App.apk" with version_name
        // "1.2" and version_code "12" gives "<base>app_V1.2_12.apk".
        if (verInfo == null) {
            return "";
        }
        String str = "";
        File file = FileUtils.getSDPath();

        if (file != null) {
            File directory = context.getExternalFilesDir(null);
            if (directory != null) {
                str = directory.getAbsolutePath() + "/";
            } else {
                str = file.getAbsolutePath() + "/download/";
            }
        }

        String filePath = verInfo.download_url;
        String fileName = ApkUpdateUtils.getFileNameFromUrl(filePath);
        String version_code = verInfo.version_code;
        String version_name = verInfo.version_name;

        String fileNameWithoutSuffix = "";
        String fileExtension = "";
        // For a name with no dot, both parts stay empty, so the name is only the version suffix,
        // e.g. "_V1.2_12".
        int suffix = fileName.lastIndexOf(".");
        if (suffix >= 0) {
            fileNameWithoutSuffix = fileName.substring(0, suffix);
            fileExtension = fileName.substring(suffix);
        }
        String apkPath = fileNameWithoutSuffix
                + "_V" + version_name + "_" + version_code
                + fileExtension;
        // Names or version fields containing ".." or separators could resolve outside the base
        // directory; such paths are logged and "" is returned instead.
        if (!isInsideFolder(str, str + apkPath)) {
            IcrLog.logTaggedWarn(logTags, "invalid apk path: " + apkPath);
            return "";
        }
        str += apkPath;
        return str;
    }

    /**
     * 判断路径是否位于指定目录内
     */
    private static boolean isInsideFolder(String folder, String path) {
        // Both paths are made canonical, which resolves "." and ".." segments and symlinks, before
        // a prefix test. An empty folder counts as the current directory, and any IOException
        // counts as outside.
        try {
            String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // A trailing separator is forced so that "/a/b" does not match a target such as
            // "/a/bc/x".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取补丁下载路径
     */
    public static String getPatchDownloadPath(Context context,
                                              VersionInfo verInfo) {
        // Mirrors getApkDownloadPath but names the file after patch_download_url.
        // mergeIncrementPatch depends on both methods deriving the same version suffix from the
        // same verInfo.
        if (verInfo == null) {
            return "";
        }
        String str = "";
        File file = FileUtils.getSDPath();

        if (file != null) {
            File directory = context.getExternalFilesDir(null);
            if (directory != null) {
                str = directory.getAbsolutePath() + "/";
            } else {
                str = file.getAbsolutePath() + "/download/";
            }
        }

        String filePath = verInfo.patch_download_url;
        String fileName = ApkUpdateUtils.getFileNameFromUrl(filePath);
        String version_code = verInfo.version_code;
        String version_name = verInfo.version_name;

        String fileNameWithoutSuffix = "";
        String fileExtension = "";
        int suffix = fileName.lastIndexOf(".");
        if (suffix >= 0) {
            fileNameWithoutSuffix = fileName.substring(0, suffix);
            fileExtension = fileName.substring(suffix);
        }
        String apkPath = fileNameWithoutSuffix
                + "_V" + version_name + "_" + version_code
                + fileExtension;
        if (!isInsideFolder(str, str + apkPath)) {
            IcrLog.logTaggedWarn(logTags, "invalid patch path: " + apkPath);
            return "";
        }
        str += apkPath;
        return str;
    }

    /**
     * 将客户端新的APK增量包合并成完整的APK
     *
     * @param verInfo 新版本信息
     * @return 返回新的APK路径，如果合并失败则返回null
     */
    public static String mergeIncrementPatch(Context context,
                                             VersionInfo verInfo) {
        // The steps run in order: storage writable, native patch library loaded, patch present,
        // patch MD5 matches patch_checksum, installed APK located, installed APK copied beside the
        // patch, patch applied, merged APK MD5 matches checksum. Any failure logs a message and
        // returns null.
        String apkPath = null;
        if (null != context && null != verInfo) {
            if (!isSdCanWrite()) {
                IcrLog.logTaggedWarn(logTags, "sdcard can not write");
            } else {
                if (!AppFactoryApplyPatch.isLibraryLoaded()) {
                    IcrLog.logTaggedWarn(logTags, "can not use AppFactoryApplyPatch!!!");
                } else {
                    // A rejected path comes back as "", which names no existing file, so it ends
                    // in the "patch missing" branch.
                    String patchPath = getPatchDownloadPath(context, verInfo);
                    File patchFile = new File(patchPath);
                    if (!patchFile.exists()) {
                        IcrLog.logTaggedWarn(logTags,
                                "patch error:" + "补丁包不存在!");

                        return apkPath;
                    }

                    String patchServerCheckValue = verInfo.patch_checksum;

                    String patchLocalCheckValue = calculateMd5(patchFile);

                    // A patch that fails its MD5 check is deleted, so a later attempt must
                    // download it again.
                    if (!verifyMd5(patchLocalCheckValue, patchServerCheckValue)) {
                        IcrLog.logTaggedWarn(logTags,
                                "patch error:" + "补丁包Md5验证失败!");

                        if (!patchFile.delete()) {
                            IcrLog.logTaggedWarn(logTags, "删除失败"
                                    + " patch :" + patchPath);
                        }
                        return apkPath;
                    }

                    String newApkPath = getApkDownloadPath(context, verInfo);

                    String oldApkPath = getInstalledApkPath(context);
                    if (TextUtils.isEmpty(oldApkPath)) {
                        IcrLog.logTaggedWarn(logTags,
                                "patch error: " + "获取系统安装包失败！");
                        return apkPath;
                    }

                    // The installed APK is copied into the patch's directory under its own file
                    // name, so the patch tool works from a file in that directory.
                    File oldApkFile = new File(oldApkPath);
                    File dataApkFile =
                            new File(patchFile.getParent(), oldApkFile.getName());


                    // A leftover copy from an earlier run is removed before copying; a failed
                    // delete is only logged.
                    if (dataApkFile.exists() && !dataApkFile.delete()) {
                        IcrLog.logTaggedWarn(logTags,
                                "oldApkFile " + "删除失败");
                    }

                    try {
                        copyFile(oldApkFile, dataApkFile, true);
                    } catch (IOException e) {
                        IcrLog.logTaggedWarn(logTags,
                                "patch error: " + e.getMessage());
                        return apkPath;
                    }

                    // Any earlier file at the output path is removed so the patch tool writes a
                    // fresh APK.
                    File newApkFile = new File(newApkPath);
                    if (newApkFile.exists() && !newApkFile.delete()) {
                        IcrLog.logTaggedWarn(logTags,
                                "删除失败 apkPath：" + newApkPath);
                    }
                    try {
                        AppFactoryApplyPatch.applyPatch(dataApkFile.getAbsolutePath(),
                                patchFile.getAbsolutePath(),
                                newApkFile.getAbsolutePath());
                    } catch (Exception e) {
                        // When applying the patch throws, the patch and the copied base APK are
                        // both deleted before returning null.
                        patchFile.delete();
                        dataApkFile.delete();
                        IcrLog.logTaggedWarn(logTags,
                                "patch error: " + e.getMessage());
                        return apkPath;
                    }

                    // Once the merge succeeds, the patch and the copied base APK are no longer
                    // needed.
                    patchFile.delete();
                    dataApkFile.delete();

                    String apkServerCheckValue = verInfo.checksum;
                    String apkLocalCheckValue = calculateMd5(newApkFile);

                    // The merged file is checked against the full-APK checksum, not the patch
                    // checksum; on a mismatch it is deleted.
                    if (!verifyMd5(apkLocalCheckValue, apkServerCheckValue)) {
                        newApkFile.delete();
                        IcrLog.logTaggedWarn(logTags,
                                "patch error: " + "合并包的MD5验证失败！");
                        return apkPath;
                    } else {
                        IcrLog.logTaggedDebugFile(logTags,
                                "增量包合并成功！");

                        apkPath = newApkFile.getAbsolutePath();
                    }
                }
            }
        }
        return apkPath;
    }

    /**
     * 校验MD5.
     *
     * @param localMd5  本地MD5
     * @param serverMd5 服务端MD5
     * @return 两个MD5值是否相同. true:相同;false:不同
     */
    public static boolean verifyMd5(String localMd5, String serverMd5) {
        // Either value being null or empty gives false. Both are left-padded with zeros to 32
        // characters, because a hex BigInteger drops leading zeros, and then compared ignoring
        // case. For example, "abc" matches 29 zeros followed by "ABC". Values already 32
        // characters or longer are not changed.
        boolean verifyResult = false;
        if (!TextUtils.isEmpty(localMd5) && !TextUtils.isEmpty(serverMd5)) {
            while (localMd5.length() < 32) {
                localMd5 = "0" + localMd5;
            }
            while (serverMd5.length() < 32) {
                serverMd5 = "0" + serverMd5;
            }
            IcrLog.logTaggedDebugFile(logTags,
                    "服务端MD5:" + serverMd5);
            IcrLog.logTaggedDebugFile(logTags,
                    "本地MD5:" + localMd5);
            verifyResult = localMd5.equalsIgnoreCase(serverMd5);
        }

        return verifyResult;
    }

    /**
     * 判断SD卡是否可写
     */
    public static boolean isSdCanWrite() {
        // Only MEDIA_MOUNTED counts as writable; read-only or removed storage gives false.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 计算MD5
     *
     * @param f 需要计算MD5值的文件
     * @return md5
     */
    public static String calculateMd5(File f) {
        //文件摘要
        BigInteger bi = null;
        MessageDigest msgDigest = null;
        String resultString = null;
        // The result is null when f is not a regular file or when reading or hashing throws.
        // verifyMd5 then treats null as a mismatch.
        if (f.isFile()) {
            byte[] buffer = new byte[1024];
            int len;
            FileInputStream in = null;
            try {
                msgDigest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(f);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    msgDigest.update(buffer, 0, len);
                }
                // Signum 1 keeps the digest non-negative. toString(16) gives lowercase hex without
                // leading zeros, so a digest starting with byte 0x0f yields 31 characters and gets
                // one '0' added.
                bi = new BigInteger(1, msgDigest.digest());
                resultString = bi.toString(16);
                if (resultString.length() < 32) {
                    StringBuffer s = new StringBuffer();
                    // resultString is not changed until after the loop, so the bound stays fixed:
                    // 32 minus the original length.
                    for (int i = 0; i < 32 - resultString.length(); i++) {
                        s.append(0);
                    }
                    resultString = s.append(resultString).toString();
                }
            } catch (Exception e) {
                IcrLog.logTaggedError(logTags, "计算MD5失败", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        IcrLog.logTaggedError(logTags, "关闭输入流失败", ex);
                    }
                }
            }
        }

        return resultString;
    }

    /**
     * 安排更新检查
     */
    public static void scheduleUpdateCheck(Context context) {
        // The first trigger comes one interval from now, and the alarm then repeats at that same
        // interval. Example: an interval of 3600000 ms first fires an hour from now. RTC_WAKEUP
        // wakes the device when the alarm fires.
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(context, ApkUpdateCheckService.class);
        // Request code 0 and this exact intent must match cancelUpdateCheck, so that cancel finds
        // the same PendingIntent. Scheduling again with a matching PendingIntent replaces the
        // earlier alarm.
        PendingIntent pendingIntent = PendingIntent
                .getService(context, 0, serviceIntent, 0);

        long first = System.currentTimeMillis();
        long second = DebugUtils.getSdpUpdateCheckTime();
        first += second;

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                first, second, pendingIntent);
    }

    /**
     * 取消更新检查
     */
    public static void cancelUpdateCheck(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // The PendingIntent is rebuilt with the same component and request code as in
        // scheduleUpdateCheck, so AlarmManager treats it as the same alarm.
        Intent serviceIntent = new Intent(context, ApkUpdateCheckService.class);
        PendingIntent pendingIntent = PendingIntent
                .getService(context, 0, serviceIntent, 0);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * 启动更新检查服务
     *
     * @param context 上下文
     * @param action  服务行为
     */
    public static void startUpdateService(Context context, String action) {
        // The action string is passed straight through; ApkUpdateCheckService decides what to do
        // with it.
        Intent serviceIntent = new Intent(context, ApkUpdateCheckService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
    }

    public static void sendUpdateBroadcast(Context context, boolean updateInfo) {
        Intent updateIntent = new Intent();
        // The action and the boolean extra share one string, so receivers must filter on it and
        // read the extra under that same key.
        updateIntent.setAction("com.nd.pad.icr.service.update.Class");
        updateIntent.putExtra("com.nd.pad.icr.service.update.Class", updateInfo);
        context.sendBroadcast(updateIntent);
    }

    /**
     * 查询当前应用APK的path
     *
     * @param ctx 上下文
     * @return 安装包路径
     */
    public static String getInstalledApkPath(Context ctx) {
        // Scans the installed applications for this app's own package and takes its sourceDir. The
        // result is "" when the list is null, the package is not found, or the file does not
        // exist. The scan stops at the first match.
        String pkg = ctx.getPackageName();

        String result = "";
        PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        if (null != apps) {
            for (ApplicationInfo app : apps) {
                if (pkg.equals(app.packageName)) {
                    result = app.sourceDir;
                    File file = new File(result);
                    if (!file.exists()) {
                        result = "";
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 复制文件
     *
     * @param source 源文件
     * @param target 复制的目的文件
     * @param delete 是否要删除目的文件
     */
    public static void copyFile(File source, File target
            , boolean delete) throws IOException {
        // Creates missing parent directories; a mkdirs failure is only logged, and opening the
        // output stream will then throw. With delete set, any existing target is removed first.
        File parentFile = target.getParentFile();
        if (!parentFile.exists()) {
            boolean result = target.getParentFile().mkdirs();
            if (!result) {
                IcrLog.logTaggedWarn(logTags, "创建失败");
            }
        }
        if (target.exists() && delete) {
            boolean result = target.delete();
            if (!result) {
                IcrLog.logTaggedWarn(logTags, "删除失败");
            }
        }

        // The nested finally blocks close both streams even when a read or write throws; any
        // exception still reaches the caller.
        FileInputStream fis = new FileInputStream(source);
        try {
            FileOutputStream fos = new FileOutputStream(target);
            try {
                byte[] buf = new byte[4096];
                int i;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    /**
     * 保存下载的apk信息
     *
     * @param versionInfo 下载的apk信息
     */
    public static void saveDownloadInfo(VersionInfo versionInfo) {
        // Writes the five fields that getSaveVersionInfo reads back. apply() commits
        // asynchronously. Nothing is stored when no preferences are available, and versionInfo
        // must not be null.
        SharedPreferences sharedPreferences = SharedPrefsProvider.getDefaultSharedPreference();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("update_apk_last_download_size"
                    , versionInfo.size);
            editor.putString("update_apk_last_download_version_code"
                    , versionInfo.version_code);
            editor.putString("update_apk_last_download_version_name"
                    , versionInfo.version_name);
            editor.putString("update_apk_last_download_path"
                    , versionInfo.download_url);
            editor.putString("update_apk_last_download_md5"
                    , versionInfo.checksum);

            editor.apply();

            IcrLog.logTaggedDebugFile(logTags, "存储下载信息");
        }
    }

    /**
     * 检测是否为新的版本
     *
     * @param verInfo 新的版本
     * @return 未缓存该版本时为true，已缓存时为false
     */
    public static boolean isNewVersion(VersionInfo verInfo) {
        // The result is false only when all five cached fields are non-empty and the cached code,
        // name, size and URL all equal the new ones. The cached checksum must be present but is
        // not compared. A null field in verInfo makes equals fail, so the result is true.
        boolean isNeedUpdate = true;

        VersionInfo localVersionInfo = getSaveVersionInfo();

        if (localVersionInfo != null) {
            String versionCode = localVersionInfo.version_code;
            String versionName = localVersionInfo.version_name;
            String apkSize = localVersionInfo.size;
            String apkPath = localVersionInfo.download_url;
            String md5 = localVersionInfo.checksum;

            if (TextUtils.isEmpty(versionCode)
                    || TextUtils.isEmpty(versionName)
                    || TextUtils.isEmpty(apkSize)
                    || TextUtils.isEmpty(apkPath)
                    || TextUtils.isEmpty(md5)) {
                IcrLog.logTaggedDebugFile(logTags, "没有缓存完整版本信息");
            } else {
                if (versionCode.equals(verInfo.version_code)
                        && versionName.equals(verInfo.version_name)
                        && apkSize.equals(verInfo.size)
                        && apkPath.equals(verInfo.download_url)) {

                    IcrLog.logTaggedDebugFile(logTags, "已缓存完整版本信息");
                    isNeedUpdate = false;
                }
            }
        }

        return isNeedUpdate;
    }

    /**
     * 获取存储的版本信息
     *
     * @return 版本信息
     */
    public static VersionInfo getSaveVersionInfo() {
        // Missing keys read as "", so when nothing has been saved this returns an object with
        // empty fields rather than null. The result is null only when preferences are unavailable.
        VersionInfo localVersionInfo = null;
        SharedPreferences sharedPreferences = SharedPrefsProvider.getDefaultSharedPreference();
        if (sharedPreferences != null) {
            String versionCode = sharedPreferences.getString(
                    "update_apk_last_download_version_code", "");
            String versionName = sharedPreferences.getString(
                    "update_apk_last_download_version_name", "");
            String apkSize = sharedPreferences.getString(
                    "update_apk_last_download_size", "");
            String apkPath = sharedPreferences.getString(
                    "update_apk_last_download_path", "");
            String md5 = sharedPreferences.getString(
                    "update_apk_last_download_md5", "");

            localVersionInfo = new VersionInfo();
            localVersionInfo.version_code = versionCode;
            localVersionInfo.version_name = versionName;
            localVersionInfo.size = apkSize;
            localVersionInfo.download_url = apkPath;
            localVersionInfo.checksum = md5;
        } else {
            IcrLog.logTaggedDebugFile(logTags, "sp is null");
        }
        IcrLog.logTaggedDebugFile(logTags,
                "获取缓存的版本信息 " + localVersionInfo);
        return localVersionInfo;
    }

}
