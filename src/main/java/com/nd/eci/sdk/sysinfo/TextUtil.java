/*
 * Tells whether a string is null or holds only whitespace. The class cannot be instantiated, even
 * through reflection, because its private constructor throws.
 */
package com.nd.eci.sdk.sysinfo;

/**
 * 字符串工具类
 */
public class TextUtil {

    private TextUtil() {
        throw new AssertionError();
    }

    /**
     * 判断一个字符串是否为空
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }
}
