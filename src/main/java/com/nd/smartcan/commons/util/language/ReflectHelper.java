/*
 * Wraps Java reflection so that failures are reported to the caller as null: lookup, construction
 * and invocation failures are logged under one tag, and method-lookup failures are ignored.
 * Classes are loaded by fully qualified name, then instantiated through their no-argument
 * constructor or looked up by constructor signature. Public methods are found and invoked. Two
 * further helpers read the calling method's name from the stack and a type argument of a class's
 * generic superclass.
 */
package com.nd.smartcan.commons.util.language;

import com.nd.smartcan.commons.util.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 反射辅助类
 */
public final  class ReflectHelper {

    private static final String TAG = "ReflectHelper";
    
    /**
     * 获取类对象
     * 
     * @param className
     * @return
     */
    public static  Class<?> getClass(String className) {
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            Logger.w(TAG, "" + e.getMessage());
        }
        return cls;
    }

    public static  Object getClassInstance(Class<?> cls) {
        Object object = null;
        try {
            // newInstance needs an accessible no-argument constructor; any failure, including an
            // exception thrown by the constructor, is logged and null is returned.
            object = cls.newInstance();
        }
        catch (Exception e) {
            Logger.w(TAG, "" + e.getMessage());
        }
        return object;
    }

    /**
     * @see #getClassInstance(Class cls)
     * @deprecated 修正函数名称拼写错误
     */
    @Deprecated
    public static  Object getClassIntance(Class<?> cls) {
    	return getClassInstance(cls);
    }

    /**
     * 根据包含包名路径的类名获取类实例，该方法只能获取默认的构造函数，如果是指定的构造函数，请使用
     * {@link #getClassConstruct(String className, Class&lt;?&gt;... cls)}
     * **/
    public static  Object getClassInstance(String className) {
        Object object = null;
        try {
            // Loads and instantiates in one step; a missing class falls into the generic Exception
            // branch.
            object = Class.forName(className).newInstance();
        } catch (InstantiationException e) {
        	Logger.w(TAG, "" + e.getMessage());
        } catch (IllegalAccessException e) {
        	Logger.w(TAG, "" + e.getMessage());
        } catch (Exception e) {
        	Logger.w(TAG, "" + e.getMessage());
        }
        return object;
    }

    /**
     * @see #getClassInstance(String className)
     * @deprecated 修正函数名称拼写错误
     */
    @Deprecated
    public static  Object getClassIntance(String className) {
    	return getClassInstance(className);
    }
    
    /**
     * 获取一个指定类的指定构造方法
     * @param className 类名
     * @param cls 构造参数
     * @return
     */
    public static  Constructor<?> getClassConstruct(String className, Class<?>... cls) {
    	Constructor<?> constructor = null;
		
    	try {
			// getConstructor finds only public constructors whose parameter types match cls
			// exactly.
			constructor = Class.forName(className).getConstructor(cls);
		} catch (ClassNotFoundException e) {
			Logger.w(TAG, "" +e.getMessage());
		} catch (NoSuchMethodException e) {
			Logger.w(TAG, "" +e.getMessage());
		}
    	
    	return constructor;
    }
    
    /**
     * 获取Class的一个对象方法
     * 
     * @param targetClass
     * @param methodName
     * @return
     */
    public static  Method getMethod(Class<?> targetClass, String methodName, Class<?>... paramType) {
        Method method = null;

		try {
			// Searches public methods, inherited ones included, by exact parameter types. A null
			// methodName throws NullPointerException, which the RuntimeException branch turns into
			// null.
			method = targetClass.getMethod(methodName, paramType);
		} catch (NoSuchMethodException e) {
			// 找不到方法时返回null
		} catch (RuntimeException e) {
			// 找不到方法时返回null
		}
    		
        return method;
    }

    /**
     * 运行一个方法对象
     * 
     * @param method
     */
    public static  Object invoke(Method method, Object instance, Object... args) {
    	Object retObject = null;
    	
		try {
			// For a static method the instance is ignored. Exceptions thrown by the method itself
			// arrive wrapped in InvocationTargetException. Every failure gives null, which looks
			// the same as a void or null-returning call.
			retObject = method.invoke(instance, args);
		} catch (IllegalAccessException e) {
			Logger.w(TAG, "" + e.getMessage());
		} catch (InvocationTargetException e) {
			Logger.w(TAG, "" + e.getMessage());
		} catch (RuntimeException e) {
			Logger.w(TAG, "" + e.getMessage());
		}
    	
        return retObject;
    }
    
    /**
     * 获取当前方法
     * @return name 返回方法名称
     */
    public static String getCurrentMethodName() {
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        // Index 0 is this method's own frame, so index 1 is the method that called
        // getCurrentMethodName.
        return ste[1].getMethodName();
    }
    
    /**
     * 获取父类的泛型对象,该方法建议在子类的构造函数调用父类时进行获取
     * @return 
     */
    public static Class getSuperClassGenericType(Class clazz) {
		return getSuperClassGenericType(clazz, 0);
	}
    
    /**
     * 获取直接父类的泛型对象,该方法建议在子类的构造函数调用父类时进行获取
     */
    public static Class getSuperClassGenericType(Class clazz, int index) {
    	// Only the direct superclass is examined; e.g. for class A extends Base<String, Integer>,
    	// index 1 gives Integer.
    	Type superType = clazz.getGenericSuperclass();
        
    	// A raw or non-generic superclass yields Object.class.
    	if (!(superType instanceof ParameterizedType)) {
            return Object.class;
        }
        
        Type[] params = ((ParameterizedType) superType).getActualTypeArguments();
        
        if (index >= params.length || index < 0) {
            return Object.class;
        }
        
        // An argument that is itself parameterized, such as List<String>, or that is a type
        // variable is not a Class, so it yields Object.class.
        if (!(params[index] instanceof Class)) {
            return Object.class;
        }
        
        return (Class) params[index];
    }
}
