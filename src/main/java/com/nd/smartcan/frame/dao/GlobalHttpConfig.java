/*
 * Keeps global HTTP parameters in step across three places: each bind or unbind goes to
 * DataSourceGlobalArgument, to ClientResource's global arguments and to a local map that
 * getArgument reads. loadGlobalConfig binds every entry of a classpath properties file through the
 * same path.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.DataSourceGlobalArgument;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 提供http请求的一些静态配置与全局参数
 */
public final class GlobalHttpConfig {

    /**
     * Static and shared by every caller; getArgument reads only this map, not the other two
     * stores.
     */
    private static Map<String, Object> mParamMap = new HashMap<String, Object>();

    private GlobalHttpConfig() {
    }

    /**
     * 绑定全局参数
     *
     * @param name
     * @param value
     */
    public static void bindArgument(String name, Object value) {
        DataSourceGlobalArgument.bindArgument(name, value);
        ClientResource.bindGlobalArgument(name, value);
        // Binding an existing name replaces its value in all three stores.
        mParamMap.put(name, value);
    }

    /**
     * 移除指定指定KEY的全局参数
     * <p>
     *
     * @param name
     */
    public static void unBindArgument(String name) {
        DataSourceGlobalArgument.unBindArgument(name);
        ClientResource.delbindGlobalArgument(name);
        mParamMap.remove(name);
    }

    /**
     * 获取指定KEY的全局参数
     *
     * @param key
     * @return
     */
    public static Object getArgument(final String key) {
        return mParamMap.get(key);
    }

    /**
     * 从配置文件加载全局参数
     */
    public static void loadGlobalConfig() {
        try {
            Properties properties = new Properties();
            // The file is looked up at the classpath root; if it is missing the stream is null and
            // load throws, which the outer catch reports as not found.
            try (InputStream in = GlobalHttpConfig.class.getResourceAsStream("/http_global_param.properties")) {
                properties.load(in);
            }
            Enumeration<?> enums = properties.propertyNames();
            while (enums.hasMoreElements()) {
                // Property names and values are strings, so every bound value is a String.
                String keystr = (String) enums.nextElement();
                Logger.i(GlobalHttpConfig.class, "load http global param ,name=" + keystr + " value=" + properties.getProperty(keystr));
                GlobalHttpConfig.bindArgument(keystr, properties.getProperty(keystr));
            }
        } catch (Exception e) {
            // Every failure, including a malformed file, is logged with the same not-found message
            // and leaves earlier bindings in place.
            Logger.i(GlobalHttpConfig.class, "http_global_param.properties not found , ignore");
        }
    }
}
