/*
 * Locates and reports versions of the student player in several places: patch and zip files under
 * the app's external "player" files directory, versions kept in SharedPreferences, a bundled asset
 * version text, and an extracted copy under StoragePaths.h5Dir/player_student. Paths are built by
 * appending fixed file names to a directory helper. Versions are returned as trimmed strings, with
 * null meaning not found. The public isPlayerAvailable combines the extracted copy's version file
 * with its index.html check. The nested enums name download kinds, update steps and update modes.
 */
package com.nd.pad.icr.utils;

import android.content.SharedPreferences;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.File;

/**
 * 播放器的Helper类
 */
public final class IcPlayerHelper {

    private static final LogTag[] logTags = {LogTag.IC_PLAYER_HELPER};

    private static boolean initialized = false;

    private IcPlayerHelper() {
    }

    private static SharedPreferences getDefaultSharedPreference() {
        return SharedPrefsProvider.getDefaultSharedPreference();
    }

    /**
     * 获得播放器外部的根目录
     *
     * @return 外部没读取到时，返回null
     */
    private static String getExternalPath() {
        String externalPath;
        // getExternalFilesDir returns null when shared storage is unavailable. That case is logged
        // and passed on as null.
        File file = AppApplication.getAppContext().getExternalFilesDir("player");
        if (file != null) {
            externalPath = file.getPath();
        } else {
            externalPath = null;
            IcrLog.logTaggedDebug(logTags, "返回data的player文件夹的路径为null");
        }
        return externalPath;
    }

    /**
     * 获得播放器patch包的全路径名
     *
     * @return 播放器patch包的全路径名
     */
    private static String getPatchPath() {
        // If getExternalPath returns null, concatenation yields a path starting with the text
        // "null". So this helper and the two below never return null, even when the directory is
        // missing.
        return getExternalPath() + "/player_student.patch";
    }

    /**
     * data目录下的Player的路径
     *
     * @return 播放器位置
     */
    private static String getPlayerPath() {
        return getExternalPath() + "/player_student.zip";
    }

    /**
     * 新版本Player的路径
     *
     * @return 新版本播放器位置
     */
    private static String getNewPlayerPath() {
        return getExternalPath() + "/player_student_new.zip";
    }

    /**
     * 获取Data目录下的Player的版本
     *
     * @return -1 - 没读到
     */
    private static int getDataApkVersion() {
        // Gives -1 both when no apk_version is stored and when preferences are unavailable.
        int version = -1;
        SharedPreferences prefs = getDefaultSharedPreference();
        if (prefs != null) {
            version = prefs.getInt("apk_version", version);
        }
        return version;
    }

    // ----------Data外部播放器的版本----------
    private static void setDataZipVersion(String version) {
        SharedPreferences prefs = getDefaultSharedPreference();
        // A null version is skipped, leaving any previously stored version in place.
        if (prefs != null && version != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("student_currentVersion", version);
            editor.apply();
        }
    }

    /**
     * 获得播放器外部版本，没有的话返回null
     *
     * @return 播放器的外部版本
     */
    private static String getDataZipVersion() {
        String version = null;
        SharedPreferences prefs = getDefaultSharedPreference();
        if (prefs != null) {
            version = prefs.getString("student_currentVersion", "");
            // The empty fallback and a stored empty string both become null, so callers test only
            // for null.
            if ("".equals(version)) {
                version = null;
            } else {
                IcrLog.logTaggedDebugFile(logTags, "The data Version is " + version);
            }
        }
        return version;
    }

    // -----------Assets中的播放器版本
    private static String getAssetsPlayerVersion() {
        // Trimming strips surrounding whitespace, so file content "1.2\n" is returned as "1.2".
        String version = FileUtils2.readAssetToString("player_student_version.txt");
        if (version != null) {
            version = version.trim();
        }
        return version;
    }

    /**
     * 获得Assets目录下ic播放器的位置
     *
     * @return Assets目录下ic播放器的位置
     */
    private static String getAssetPlayerFilePath() {
        // This path points inside the APK's assets, not to a file on disk.
        return "assets/player_student.zip";
    }

    // -----------------SD中的IC播放器-------------
    private static String getSdPlayerExtractPath() {
        return StoragePaths.h5Dir + "/player_student";
    }

    private static String getSdIcPlayerVersion() {
        String version = null;
        String verPath = getSdPlayerVerFilePath();
        File verFile = new File(verPath);
        // isFile rejects both a missing file and a directory named version.txt before reading.
        if (verFile.isFile()) {
            version = FileUtils2.readFileToString(verPath);
        }
        if (version != null) {
            version = version.trim();
        }
        return version;
    }

    private static String getSdPlayerVerFilePath() {
        return getSdPlayerExtractPath() + "/version.txt";
    }

    /**
     * 获得Sdcard目录下ic播放器index.html的路径
     *
     * @return Sdcard目录下ic播放器index.html的路径，不存在时返回null
     */
    public static String getIcPlayerIndexPath() {
        String indexPath = null;
        String path = getSdPlayerExtractPath() + "/index.html";
        File indexFile = new File(path);
        // exists() also accepts a directory named index.html. The absolute path is returned only
        // in the found case.
        if (indexFile.exists()) {
            indexPath = indexFile.getAbsolutePath();
            IcrLog.logTaggedDebugFile(logTags, "Sdcard player exist.");
        } else {
            IcrLog.logTaggedDebugFile(logTags, "No sdcard player, something is wrong, may be deleted by someone");
        }
        return indexPath;
    }

    public static boolean isPlayerAvailable() {
        // This short-circuits: when the version is null, index.html is not checked and its log
        // lines are not written. A version file whose content trims to empty still counts as
        // present.
        return getSdIcPlayerVersion() != null
                && getIcPlayerIndexPath() != null;
    }

    public enum DownloadType {
        PLAYER_PATCH, // patch包更新
        PLAYER_WHOLE // 全量包更新
    }

    public enum UpdateProgress {
        CHECK_VERSION, // 查询版本信息
        DELETE_OLD_FILE, //删除老版本文件
        DOWNLOAD, // 下载
        EXTRACT // 解压缩
    }

    public enum UpdateType {
        UPDATE_ALL,// 全量
        UPDATE_PATCH// 补丁
    }
}
