/*
 * Keeps a JSON record of courseware MD5 values in a text file under the update directory and
 * compares a given MD5 against it. isMd5Mismatch gets the stored value through getCoursewareMd5
 * and findCoursewareData. Those parse the whole file through getLoactionCoursewareMD5Data on every
 * lookup. getUpdateCoursewareMD5Msg first creates the directory and an empty file when they are
 * missing, so a first read yields no records.
 */
package com.nd.pad.icr.utils;

import com.nd.pad.icr.maf.model.LoactionCoursewareMD5Data;
import com.nd.pad.icr.maf.model.LocationCoursewareMd5DataBean;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.File;
import java.io.IOException;

/**
 * @Description 课件更新
 *
 */
public final class CoursewareUpdateChecker {
    private static final LogTag[] logTag = { LogTag.COURSEWARE_UPDATE };

    private CoursewareUpdateChecker() {}

    public static String ensureUpdateFile(String dir, String fileName) {
        // 新建目录
        if (!new File(dir).exists()) {
            FileUtils2.createDirectoryQuietly(dir);
        }
        // 在目录下新建一个文件(文件为空)
        String filePath = dir + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                FileUtils2.createFile(file);
            } catch (IOException e) {
                IcrLog.logTaggedError(logTag, "创建本地更新课件文件错误", e);
            }
        }

        return file.getAbsolutePath();
    }

    /**
     * 判断MD5是否有变化
     *
     */
    public static boolean isMd5Mismatch(String key, String payloadMd5) {
        if (StringUtils2.isNotBlank(key) && StringUtils2.isNotBlank(payloadMd5)) {
            String localMd5 = getCoursewareMd5(key);
            // A key with no stored record yields an empty local MD5 and so counts as a mismatch. A
            // blank key or blank payload MD5 returns false without reading the file.
            if (StringUtils2.isNotBlank(localMd5) && payloadMd5.equals(localMd5)) {

                return false; // md5 一致

            } else {

                return true;// md5 不一致
            }
        } else {
            return false;
        }
    }

    /**
     * <p> Desc 根据课件id获取本地课件的MD5 </p>
     * @param resId
     * @return
     */
    public static String getCoursewareMd5(String resId) {
        LocationCoursewareMd5DataBean localCoursewareData = findCoursewareData(resId);

        return (localCoursewareData != null) ? localCoursewareData.getCoursewareMD5() : "";
    }

    /**
     * 在LoactionCoursewareMD5Data 找到课件
     *
     */
    public static LocationCoursewareMd5DataBean findCoursewareData(String CoursewareKey) {
        LoactionCoursewareMD5Data coursewares = getLoactionCoursewareMD5Data();
        if (coursewares == null || coursewares.item == null || coursewares.item.size() <= 0) {
            return null;
        } else if (StringUtils2.isBlank(CoursewareKey)) {
            return null;
        } else {
            // 遍历所有课件
            for (LocationCoursewareMd5DataBean courseware : coursewares.item) {
                if (CoursewareKey.equals(courseware.getCoursewareKey())) {
                    return courseware;
                }
            }
        }

        return null;
    }

    public static LoactionCoursewareMD5Data getLoactionCoursewareMD5Data() {
        String coursewareMsg = getUpdateCoursewareMD5Msg();
        // An empty file, such as one just created by ensureUpdateFile, gives null without any
        // parse attempt.
        if (StringUtils2.isNotBlank(coursewareMsg)) {
            return JsonUtils2.fromJson(coursewareMsg, LoactionCoursewareMD5Data.class);
        } else {
            return null;
        }
    }

    /**
     * 在本地存在更新课件MD5数据的文件
     */
    public static String getUpdateCoursewareMD5Msg() {
        String msg = FileUtils2
                .readFileToString(ensureUpdateFile(StoragePaths.updateDir, "update_courseware_MD5_data.txt"));

        return msg;
    }
}
