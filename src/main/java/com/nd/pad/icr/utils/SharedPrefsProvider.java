/*
 * Hands out three process-wide SharedPreferences instances, each created lazily on first request
 * and then cached in a static field. The getters are synchronized, so concurrent first calls
 * create only one instance per kind. The default instance is the app's default preferences. The
 * memory instance is wiped the first time it is fetched in a process, so its data lasts only as
 * long as the process. The persist instance is never cleared here. All three need
 * AppApplication.getAppContext() to be available before the first call.
 */
package com.nd.pad.icr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nd.pad.icr.AppApplication;

/**
 * SharedPrefs提供者
 *
 * 用于提供不同作用类别的SharePrefs，不同的SharedPrefs保存不同的数据
 *
 * 1. 默认SharedPrefs，使用默认的配置文件，使用SharedPrefsProvider.getDefaultSharedPreference()获取
 * 2. 内存SharedPrefs，保存在进程消亡前的数据的配置文件，基本在APP启动时被清空
 * 3. 持久保存的SharedPrefs，保存长期数据的配置文件，使用SharedPrefsProvider.getPersistSharedPreference()获取
 * 4. 其他SharedPrefs作用较小的配置本类不提供支持，直接使用PreferenceManager.getDefaultSharedPreferences(<Context>)
 */
public final class SharedPrefsProvider {
    /**
     * 默认SharedPrefs
     */
    private static SharedPreferences defaultPrefs = null;

    /**
     * 内存SharedPrefs
     */
    private static SharedPreferences memoryPrefs = null;

    /**
     * 持久保存的SharedPrefs
     */
    private static SharedPreferences persistPrefs = null;

    /**
     * 默认工具类构造方法
     */
    private SharedPrefsProvider() {
    }

    /**
     * 获取SharedPrefs对象，内部会根据需要选择性的创建默认的SharedPrefs对象返回
     *
     * @return 默认的SharedPrefs对象
     */
    public static synchronized SharedPreferences getDefaultSharedPreference() {
        if (defaultPrefs == null) {
            // The application context is used, so the cached instance holds no reference to any
            // activity.
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(AppApplication.getAppContext());
        }

        return defaultPrefs;
    }

    /**
     * 获取以内存形式保存的SharedPrefs对象，其中保存当前进程有效的数据内容，该内容在进程中首次获取时被清空
     *
     * @return 内存的数据内容的对象
     */
    public static synchronized SharedPreferences getMemorySharedPreference() {
        if (memoryPrefs == null) {
            memoryPrefs = AppApplication.getAppContext().getSharedPreferences("memory_data_preference", Context.MODE_PRIVATE);
            // The clear runs only on the first fetch in a process. The apply writes to disk
            // asynchronously, but the cleared state is visible through memoryPrefs right away.
            memoryPrefs.edit().clear().apply();
        }

        return memoryPrefs;
    }

    /**
     * 获取持久保存的数值内容
     *
     * @return 持久保存的数据内容对象
     */
    public static synchronized SharedPreferences getPersistSharedPreference() {
        if (persistPrefs == null) {
            persistPrefs = AppApplication.getAppContext().getSharedPreferences("persist_data_preference", Context.MODE_PRIVATE);
        }

        return persistPrefs;
    }
}
