/*
 * Copies a String array into a new ArrayList, keeping the order. A null or empty array gives an
 * empty list, never null.
 */
package com.nd.eci.sdk.sysinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数组工具类
 */
public final class ArrayUtil {

    private static final String tag = ArrayUtil.class.getSimpleName();

    private ArrayUtil() {
    }

    /**
     * 将String类型的数组转化为List集合
     */
    public static List<String> toList(String[] array) {
        List<String> list = new ArrayList<String>();

        if (array != null && array.length > 0) {
            for (String p : array) {
                list.add(p);
            }

        }

        return list;
    }
}
