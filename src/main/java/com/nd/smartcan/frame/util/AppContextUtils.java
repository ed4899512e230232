package com.nd.smartcan.frame.util;

import android.content.Context;

/**
 * 提供便捷方法获取App全局Context
 */
public final class AppContextUtils {
    /**
     * 全局ApplicationContext
     */
    private static Context sAppContext;

    /**
     * Constructor
     */
    private AppContextUtils() {}


    /**
     * 设置全局ApplicationContext
     * @param context
     *     Application provide sharedApplicationContext
     */
    public static void init(Context context) {
        // Keeping the application context rather than the given one means this static field never
        // holds on to an activity after it is destroyed.
        sAppContext = context.getApplicationContext();
    }

    /**
     * 获取全局 Application Context 
     * @return
     *     Application Context
     */
    public static Context getContext() {
        return sAppContext;
    }
    
    /**
     * 提供安全的获取Context方法
     * @param context
     *     current Context
     * @return
     *     current Context if not null else return ApplicationContext
     */
    public static Context getContext(Context context) {
        // The fallback stays null until init has been called.
        return context == null ? sAppContext : context;
    }
}
