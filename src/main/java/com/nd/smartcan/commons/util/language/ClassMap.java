/*
 * Resolves a dotted key such as "pkg.Cls.method" into a class and one of its annotated public
 * methods, then calls that method on a per-class instance. The first call for a class loads it and
 * obtains its instance through a zero-argument factory method (default getInstance), or else
 * through its no-argument constructor. It then indexes the annotated methods into a ClassInfo,
 * cached under the class name through a weak reference. Later calls reuse that ClassInfo until it
 * is collected, then rebuild it. Calls pass the singleton's Context first, then the JSONObject if
 * any.
 */
package com.nd.smartcan.commons.util.language;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 通用的反射生成类，并获取运行结果 ，泛型化jsInterface根据映射的路径获得类，填充数据,<br/>
 * 缓存jsInterface使用的Java类<br/>
 *
 */

public class ClassMap {

    private Context mContext;
	private static ClassMap mInstance;

	/**
	 * Maps each class name to a weakly held ClassInfo; getCachedClassInfo removes an entry once
	 * its referent has been cleared.
	 */
	private HashMap<String, WeakReference<ClassInfo>> mObjectMap = new HashMap<String, WeakReference<ClassInfo>>();

	private ClassMap(Context context) {
        this.mContext = context;
    }

	public static ClassMap getInstance(Context context) {
		// Only the context from the first call is kept; contexts passed on later calls are
		// ignored.
		if (mInstance == null) {
			synchronized (ClassMap.class) {
				if (mInstance == null) {
					mInstance = new ClassMap(context);
				}
			}
		}
		return mInstance;
	}

	private class ClassInfo {

		private HashMap<String, Method> methodMap = new HashMap<String, Method>();
		Object instance = null;

		public Method getMethod(String name, Class<?>[] paramType) {
			String findKey = buildKey(name, paramType);
			return methodMap.get(findKey);
		}

		public void addMethod(String name, Method method) {
			Class<?>[] paramType = method.getParameterTypes();
			String findKey = buildKey(name, paramType);
			methodMap.put(findKey, method);
		}

		/**
		 * The key is the name followed by each parameter's simple name, e.g. foo with (Context,
		 * JSONObject) gives "foo,Context,JSONObject".
		 */
		private String buildKey(String name , Class<?>[] paramType) {
			String results = name;
			
			for (Class<?> className : paramType) {
				results += ",";
				results += className.getSimpleName();
			}
			
			return results;
		}
	}

	private ClassInfo getCachedClassInfo(String name) {
		WeakReference<ClassInfo> temp = mObjectMap.get(name);
		if (temp != null) {
			ClassInfo classInfo = temp.get();
			if (classInfo != null) {
				return classInfo;
			}
			mObjectMap.remove(name);
		}
		return null;
	}

	private Class<?> getClass(String name) {
		Class<?> cls = null;
		try {
			cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return cls;
	}

	private Object getClassIntance(Class<?> cls) {
		Object object = null;
		try {
			object = cls.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public Object invokeMethod(String key, JSONObject jsonObject, Class annotationCls) {
		return invokeMethod(key, jsonObject, "getInstance", annotationCls);
	}

	@SuppressWarnings("unchecked")
	public Object invokeMethod(String key, JSONObject jsonObject, String method, Class annotationCls) {
		if (key == null || key.length() == 0) {
			return null;
		}
		// 拆分key 为 class和method
		String[] names = new String[2];
		// Splits at the last dot: "a.b.C.run" gives class "a.b.C" and method "run"; a key with no
		// dot, or with only a leading dot, leaves names null and returns null.
		int index = key.lastIndexOf(".");
		if (index > 0) {
			names[0] = key.substring(0, index);
			names[1] = key.substring(index + 1);
		}
		
		if (names[0] == null || names[1] == null) {
			return null;
		}
		
		String className = names[0];
		String methodName = names[1];

		Class<?> targetClass = null;
		ClassInfo cacheInfo = getCachedClassInfo(className);
		if (cacheInfo == null) {
			cacheInfo = new ClassInfo();
			targetClass = getClass(className);
			if (targetClass == null) {
				return null;
			}
			// 检查是否有获取实例的函数（默认getInstance）, 否则直接创建类实例
			Method getInstanceMethod = ReflectHelper.getMethod(targetClass, method);
			// The factory is looked up with no parameter types and called with no arguments; for a
			// static method the targetClass passed as receiver is ignored.
			cacheInfo.instance = getInstanceMethod != null ? ReflectHelper
					.invoke(getInstanceMethod, targetClass)
					: getClassIntance(targetClass);
			// 检索所有被标记 的方法
			Method[] methods = targetClass.getMethods();
			for (Method objectMethod : methods) {
			    // 必须要有注解
				if (objectMethod.getAnnotation(annotationCls) == null) {
					continue;
				}
				cacheInfo.addMethod(objectMethod.getName(), objectMethod);
			}
			mObjectMap.put(className, new WeakReference<ClassInfo>(cacheInfo));
		}

		Method runMethod = null;
		
		// 查找的方法签名总是以Context开头
		if (jsonObject != null) {
			// Only methods whose parameters are exactly (Context, JSONObject) or exactly (Context)
			// are found, chosen by whether jsonObject is null.
			runMethod = cacheInfo.getMethod(methodName, new Class<?>[] {
				Context.class, JSONObject.class });
		} else {
			runMethod = cacheInfo.getMethod(methodName,
					new Class<?>[] { Context.class });
		}
		
		if (runMethod == null) {
			return null;
		}
		
		Object obj = null;
		if (jsonObject == null){
			// The Context argument is passed only when the singleton holds one.
			if (mContext != null) {
				obj = ReflectHelper.invoke(runMethod, cacheInfo.instance, mContext);
			} else {
				obj = ReflectHelper.invoke(runMethod, cacheInfo.instance);
			}
		} else {
			if (mContext != null) {
				obj = ReflectHelper.invoke(runMethod, cacheInfo.instance,
						mContext, jsonObject);
			} else {
				obj = ReflectHelper.invoke(runMethod, cacheInfo.instance,
						jsonObject);
			}
		}
		return obj;
	}
}
