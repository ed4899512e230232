/*
 * Builds local download paths and file names for VR resource packages, and decides whether a
 * package needs downloading. Paths are rooted at StoragePaths.downloadDir. For the APK type, the
 * path joins the id with the name and adds ".apk" when the id lacks it. Other types use the id
 * alone. When the id is blank, the current time in milliseconds stands in for it.
 * checkResourcePackage uses the path builder to test whether the file exists, and logs each
 * decision to the file log.
 */
package com.nd.pad.icr.utils;

import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.model.vr.VRResType;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.File;
import java.util.Date;

/**
 * VR资源包文件相关类
 */
public final class VrResourceFiles {
    private final static LogTag[] logTags = {LogTag.VR_RES_RECEIVE};

    private VrResourceFiles() {
    }

    /**
     * 根据VR资源包的名称，获取保存到本地的路径
     */
    public static String getResourcePackagePath(String resourceId,
                                                String resourceName, int resourceType) {
        String resourcePackagePath = "";

        String root_dir_path = getSavePath();

        // The type code selects the naming scheme. Only VRResType.APK gets the id plus name plus
        // ".apk" form; every other type is stored under the id alone.
        if (resourceType == VRResType.APK.getCode()) {
            resourcePackagePath = buildApkPath(root_dir_path, resourceId,
                    resourceName);
        } else {
            // Given root "/dl" and id "abc", the result is "/dl" + File.separator + "abc", and
            // resourceName is not used.
            resourcePackagePath = buildPath(root_dir_path, resourceId);
        }

        return resourcePackagePath;
    }

    /**
     * 获取文件的保存路径
     */
    private static String getSavePath() {
        return StoragePaths.downloadDir;
    }

    private static String buildApkPath(String
                                               root_dir_path, String resourceId, String resourceName) {
        String resourcePackagePath;

        // An id already ending in ".apk" gets the name appended with no extra suffix. For example,
        // root "/dl", id "a.apk" and name "x" give "/dl/a.apkx".
        if (!resourceId.endsWith(".apk")) {
            if (!StringUtils2.isBlank(resourceId)) {
                // For example, root "/dl", id "abc" and name "pkg" give "/dl/abcpkg.apk".
                resourcePackagePath = root_dir_path + File.separator
                        + resourceId + resourceName + ".apk";
            } else {
                // With a blank id, the name is ignored and a millisecond timestamp becomes the
                // file name, so two calls at different times give different paths.
                resourcePackagePath = root_dir_path + File.separator
                        + new Date().getTime() + ".apk";
            }
        } else {
            resourcePackagePath = root_dir_path + File.separator
                    + resourceId + resourceName;
        }

        return resourcePackagePath;
    }

    private static String buildPath(String resourceId, String resourceName) {
        return resourceId + File.separator + resourceName;
    }

    public static boolean isResourcePackageExists(String resourceId, String resourceName, int resourceType) {
        // The path is rebuilt on each call and only checked for existence; the file is not opened.
        return new File(getResourcePackagePath(resourceId, resourceName, resourceType))
                .exists();
    }

    /**
     * 检查VR资源包如果需要下载，返回true。
     */
    public static boolean checkResourcePackage(String resourceId,
                                               String resourcePackage, String packageVer, int downloadType) {
        // This stays false when the id is blank, so no download is requested for a missing id.
        boolean willDownloading = false;

        if (StringUtils2.isNotBlank(resourceId)) {
            //判断该资源包是否存在
            if (isResourcePackageExists(resourceId, resourcePackage,
                    downloadType)) {
                IcrLog.logTaggedDebugFile(logTags, "本地存在VR资源包");
                //判断版本号是否为最新
                if (!isResourceUpToDate(resourceId, resourcePackage, packageVer)) {
                    IcrLog.logTaggedDebugFile(logTags, "资源包为最新");
                } else {
                    willDownloading = true;
                    IcrLog.logTaggedDebugFile(logTags, "资源包需要更新");
                }
            } else {
                IcrLog.logTaggedDebugFile(logTags, "本地不存在资源包");
                // A missing local file always marks the package for download.
                willDownloading = true;
            }
        } else {
            IcrLog.logTaggedDebugFile(logTags, "resourcePackage is null");
        }

        return willDownloading;
    }

    private static boolean isResourceUpToDate(String resourceId,
                                              String resourcePackage, String packageVer) {
        // 检查资源包的更新问题
        return true;
    }

    public static String buildFileName(String resourceId, String resourceName, int resourceType) {
        String fileName;
        // These names match the path builder for non-APK ids, but they never get the ".apk" suffix
        // that buildApkPath adds.
        if (resourceType == VRResType.APK.getCode()) {
            if (StringUtils2.isBlank(resourceId)) {
                //resourcePackage 为null时。
                fileName = "" + new Date().getTime();
            } else {
                fileName = resourceId + resourceName;
            }
        } else {
            if (StringUtils2.isBlank(resourceId)) {
                fileName = "" + new Date().getTime();
            } else {
                fileName = "" + resourceId;
            }
        }
        return fileName;
    }
}
