/*
 * Reads optional key/value settings from a classpath properties file into one static Properties
 * object, then serves lookups by key from it.
 */
package com.nd.smartcan.frame.util;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * GlobalOptions
 */
public final class GlobalOptions {
    // 配置信息
    private static Properties pro = new Properties();

    /**
     * Private Constructor
     */
    private GlobalOptions() {

    }

    /**
     * 加载配置信息
     */
    public static void loadGlobalConfig() {
        // If the resource is absent, the stream is null, load throws, and the catch leaves the
        // properties unchanged. Repeated calls load into the same object, overwriting matching
        // keys.
        try (InputStream in = GlobalHttpConfig.class.getResourceAsStream("/global_config.properties")) {
            pro.load(in);
        } catch (Exception ex) {
            Logger.i(GlobalHttpConfig.class, "global_config.properties not found , ignore");
        }
    }

    /**
     * 获取配置信息
     * @param key
     *     配置选项信息
     * @return
     *     配置字符串
     */
    public static String getConfig(String key) {
        // Returns null for an unknown key, or for any key before a successful load.
        return pro.getProperty(key);
    }
}
