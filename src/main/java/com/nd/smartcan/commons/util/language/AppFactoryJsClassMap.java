/*
 * Invokes a named public method on a given object by reflection, but only when that method carries
 * the annotation cls. The method is looked up by paramType and called with the Context, plus the
 * string argument when one is given. Every failed check logs a warning and yields null.
 */
package com.nd.smartcan.commons.util.language;

import android.content.Context;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.logger.Logger;

import java.lang.reflect.Method;

/**
 * 应用工厂独有的class 映射工具
 * 
 */
public class AppFactoryJsClassMap {
    private static final  String TAG = "AppFactoryJsClassMap";

    /**
     * 反射生成类，并获取运行结果
     * **/
    public static  Object invokeMethod(Context context, String methodName, String jsonObject, Object object,
    		Class cls, Class<?>... paramType ){
		
    	if (context == null) {
    	    Logger.w(TAG, "context is null");
            return null;
        }
    	
    	if (object == null) {
    	    Logger.w(TAG, "instance is null");
            return null;
        }
    	
		if (paramType == null) {
		    Logger.w(TAG, "paramType is null");
            return null;
        }
    	
    	if (TextUtils.isEmpty(methodName)) {
    	    Logger.w(TAG, "methodName is null");
            return null;
        }
		
    	 // 使用系统的反射工具获取方法，反射调用
        Method method = ReflectHelper.getMethod(object.getClass(), methodName, paramType);
        if (method == null) {
            Logger.w(TAG, "method is not found");
            return null;
        }
        // 方法一定要有注解
		if (method.getAnnotation(cls) == null) {
		    Logger.w(TAG, "annotation is null");
            return null;
        }
		
		Object obj = null;
		// 调用方法
		if(jsonObject == null) {
		    obj = ReflectHelper.invoke(method, object, context);
		} else {
		    obj = ReflectHelper.invoke(method, object, context, jsonObject);
		}
		return obj;
    }  
}
