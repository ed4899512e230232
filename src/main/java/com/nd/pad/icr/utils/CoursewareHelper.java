/*
 * Maps a courseware id to a zip path under the download directory and decides whether that
 * courseware must be fetched again. needsUpdate appends the "_S" suffix to the key and checks for
 * the zip file on disk. When the file exists, it asks CoursewareUpdateChecker whether the recorded
 * MD5 differs from the given one. The suffixed key is used both for the file name and for the MD5
 * record lookup.
 */
package com.nd.pad.icr.utils;

import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.File;
import java.util.Date;

/**
 * @Description 课件工具类
 * 
 */
public final class CoursewareHelper {

    private static final LogTag[] logTag = { LogTag.COURSEWARE_RECEIVE };

    private CoursewareHelper() {}

    /**
     * 课件加后缀，防止课件zip和本地目录同名
     * 
     * @param resId
     * @return
     */
    public static String withSuffix(String resId) {
        return resId + "_S";
    }

    /**
     * 根据课件id获取课件zip路径
     * 
     * @return
     */
    public static String getCoursewarePath(String resId) {
        return buildZipPath(getSavePath(), resId);
    }

    /**
     * <p>
     * Desc 课件路径
     * </p>
     * 
     * @return
     */
    private static String getSavePath() {
        return StoragePaths.downloadDir;
    }

    /**
     * <p>
     * Desc 课件路径
     * </p>
     * 
     * @param saveParh
     *            课件路径
     * @param resId
     *            课件id
     * @return 配置后的课件路径
     */
    public static String buildZipPath(String saveParh, String resId) {
        // resId must not be null, because endsWith runs before the blank check. With save path
        // "/d", "abc" gives "/d/abc.zip" and "abc.zip" stays "/d/abc.zip". A blank id gets the
        // current epoch milliseconds as its file name.
        return (!resId.endsWith(".zip")) ? (StringUtils2.isBlank(resId) ? saveParh + File.separator + new Date().getTime()
                        + ".zip" : saveParh + File.separator + resId + ".zip") : saveParh + File.separator + resId;
    }

    /**
     * 判断本地是否已经存在该课件
     * 
     * @return 是否存在
     */
    public static boolean hasLocalCourseware(String resId) {
        String coursewarePath = getCoursewarePath(resId);
        File file = new File(coursewarePath);
        return file.exists();
    }

    /**
     * MD5 不一致，需要更新 课件不存在或者md5不一致，需要重新下载课件
     *
     * @param key
     *            课件id或课件mediaKey
     * @param md5
     *            课件md5
     * @return 是否需要更新
     */
    public static boolean needsUpdate(String key, String md5) {
        boolean needsUpdate = false;
        if (StringUtils2.isNotBlank(key)) {
            // 课件id或课件meidaId加后缀，防止课件zip和本地目录同名
            key = CoursewareHelper.withSuffix(key);
            // Key "c1" has become "c1_S" here, so this looks for downloadDir/c1_S.zip and later
            // for the "c1_S" MD5 record.
            if (CoursewareHelper.hasLocalCourseware(key)) {// 本地存在课件
                IcrLog.logTaggedDebugFile(logTag, "本地存在课件");
                // A blank md5 counts as no mismatch, so an existing file checked with a blank md5
                // is treated as current.
                if (!CoursewareHelper.checkCoursewareMd5(key, md5)) {// md5一致,课件为最新
                    IcrLog.logTaggedDebugFile(logTag, "课件为最新");
                } else {
                    IcrLog.logTaggedDebugFile(logTag, "课件需要更新");
                    needsUpdate = true;
                }
            } else {// 本地不存在课件,课件需要重新下载
                IcrLog.logTaggedDebugFile(logTag, "本地不存在课件");
                needsUpdate = true;
            }
        } else {// 课件id为空
            IcrLog.logTaggedDebugFile(logTag, "StudentCoursewarekey is null");
        }
        return needsUpdate;
    }

    private static boolean checkCoursewareMd5(String resId, String newMd5) {
        return CoursewareUpdateChecker.isMd5Mismatch(resId, newMd5);
    }
}
