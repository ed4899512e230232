package com.nd.smartcan.datalayer.cache;

import android.annotation.SuppressLint;

import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.network.HttpWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能:CacheProxy工厂类
 */
@SuppressLint("DefaultLocale")
public class CacheProxyFactory {

    /**
     * Used for every ".js" type and has to be set through setJsImplement before such a type is
     * requested.
     */
    private static Class<?> mJsImplement = null;

    private static Map<String, Object> mCacheProxyClassList = new HashMap<String, Object>();    

    /**
     * 通过类别获取不同缓存代理的实例
     *
     * @param type 缓代理的类型
     * @return 代理实例
     */
    protected static CacheProxy getInstance(String type) {

        // An empty or null type gives CacheProxyImpl. A ".js" type gives an instance of
        // mJsImplement with the script name stored as "js_parser". Any other type is looked up
        // among the registered names, then treated as a class name for Class.forName. Returns null
        // when creation fails, including an unset mJsImplement or an unknown class, whose null
        // Class throws inside the try.
        CacheProxy cp;

        if (StringUtils.isEmpty(type)) {
            cp = new CacheProxyImpl();
        } else if (type.endsWith(".js")) {
            cp = null;
            try {
                cp = (CacheProxy) mJsImplement.newInstance();
                cp.setOptionalParam("js_parser", type);
            } catch (Exception e) {
                Logger.e(CacheProxyFactory.class, "invalid cacheproxy js implement");
            }
        } else {
            Class<?> cachePoronyClass = getCacheProxyClass(type);
            try {
                cp = (CacheProxy) cachePoronyClass.newInstance();
            } catch (Exception e) {
                Logger.e(CacheProxyFactory.class, "Create CacheProxy instance for type:" + type);
                cp = null;
            }
        }

        return cp;
    }


    public static CacheProxy initListRequestWithHttpWrapper(HttpWrapper httpWrapper, Api api) {
        return initListRequestWithHttpWrapper(httpWrapper, api, null);
    }

    /**
     * 通过httpWrapper初始化listRequest缓存代理
     *
     * @param httpWrapper 请求客户端
     * @param api         请求(eg: fs/get)
     * @param type        缓存代理类型
     * @return 实例代理
     */
    public static CacheProxy initListRequestWithHttpWrapper(HttpWrapper httpWrapper, Api api, String type) {

        CacheProxy cp = getInstance(type);
        // The cache mode is set before init, so init already sees it.
        cp.setCacheMode(CacheMode.listCache);
        cp.init(httpWrapper, api);

        return cp;
    }

    public static CacheProxy initDetailRequestWithHttpWrapper(HttpWrapper httpWrapper, Api api) {
        return initDetailRequestWithHttpWrapper(httpWrapper, api, null);
    }

    /**
     * 通过httpWrapper初始化detailRequest缓存代理
     *
     * @param httpWrapper 请求客户端
     * @param api         请求(eg: fs/get)
     * @param type        缓存代理类型
     * @return 实例代理
     */
    public static CacheProxy initDetailRequestWithHttpWrapper(HttpWrapper httpWrapper, Api api, String type) {

        CacheProxy cp = getInstance(type);
        cp.setCacheMode(CacheMode.detailCache);
        cp.init(httpWrapper, api);

        return cp;
    }

    public static CacheProxy initWithHttpWrapper(HttpWrapper httpWrapper, Api api) {
        return initWithHttpWrapper(httpWrapper, api, null);
    }

    public static CacheProxy initWithHttpWrapper(HttpWrapper httpWrapper, Api api, String type) {

        CacheProxy cp = getInstance(type);
        cp.init(httpWrapper, api);

        return cp;
    }

    public static void setJsImplement(Class<?> impl) {
        mJsImplement = impl;
    }
    
    /**
     * Logs and returns null when the class cannot be found.
     */
    public static Class<?> getCacheProxyClass(String type) {
    	Object registered = mCacheProxyClassList.get(type.toLowerCase());
    	if (registered instanceof Class) {
    		return (Class<?>) registered;
    	}
    	Class clazz = null;
    	try {
			clazz = Class.forName(type);
		} catch (ClassNotFoundException e) {
			Logger.w(CacheProxyFactory.class, "" + e.getMessage());
		}
    	
    	return clazz;
    }
    
    public static void registerCacheProxyClass(String cls, Class<?> impl) {
    	// Names are stored lower-cased.
    	mCacheProxyClassList.put(cls.toLowerCase(), impl);
    }
}
