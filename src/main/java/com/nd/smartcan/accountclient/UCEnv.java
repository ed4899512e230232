/*
 * Lists environments, each with a fixed integer code, and maps codes back to constants through a
 * SparseArray that each constructor fills.
 */
package com.nd.smartcan.accountclient;

import android.util.SparseArray;

/**
 * UC环境枚举
 */
public enum UCEnv {
    /**
     * 产品环境
     */
    Product(0),
    /**
     * 开发环境
     */
    @Deprecated
    Development(1),
    /**
     * 测试环境
     */
    @Deprecated
    Test(2),
    /**
     * QA环境
     */
    @Deprecated
    QA(3),
    /**
     * 预产环境
     */
    PreProduct(4),
    /**
     * AWS(亚马逊)环境
     */
    AWS(5);

    private int intValue;
    private static SparseArray<UCEnv> mappings;

    /**
     * Created lazily because enum constants are built before other static fields are set; having
     * no initializer keeps those registrations from being overwritten.
     */
    private synchronized static SparseArray<UCEnv> getMappings() {
        if (mappings == null) {
            mappings = new SparseArray<UCEnv>();
        }
        return mappings;
    }

    private UCEnv(int value) {
        intValue = value;
        getMappings().put(value, this);
    }

    /**
     * 整数值
     *
     * @return int
     */
    public int getValue() {
        return intValue;
    }

    /**
     * 从整数值转换为枚举值
     *
     * @return UCEnv
     */
    public static UCEnv forValue(int value) {
        // Returns null for a code with no constant, e.g. 9.
        return getMappings().get(value);
    }
}
