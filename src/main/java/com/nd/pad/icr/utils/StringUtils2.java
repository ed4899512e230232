package com.nd.pad.icr.utils;

import android.util.Log;

import com.nd.pad.icr.utils.log.LogTag;

import java.io.UnsupportedEncodingException;

/**
 * 字符串操作工具类
 *
 * 1. 提供空字符串判断和字符串空格过滤等操作
 * 2. 提供字符串编码的转换功能
 */
public final class StringUtils2 {
    /**
     * 日志打印标签
     */
    private static final LogTag[] logTags = {LogTag.UTILS_STRING};

    /**
     * 判断字符串是否为空
     *
     * @param str 当前字符串
     * @return 字符串是否为空
     */
    public static boolean isBlank(String str) {
        // trim removes every character up to and including space, so whitespace-only text counts
        // as blank.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 判断字符串是否为非空字符串
     *
     * @param str 当前字符串
     * @return 字符串是否为非空
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 将字节数组按照UTF-8的格式进行解码
     *
     * @param data 字节数组
     * @return 解析后的字符串，数据为空或解码失败时返回null
     */
    public static String decodeUtf8(byte[] data) {
        String str = null;

        if (data != null) {
            try {
                // An empty array gives "" and a null array gives null. Java always supports UTF-8,
                // so the catch path is not expected to run.
                str = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                IcrLog.logTaggedError(logTags, Log.getStackTraceString(e));
            }
        }

        return str;
    }

    /**
     * 受保护的默认工具类构造方法
     */
    private StringUtils2() {
    }
}
