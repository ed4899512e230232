package com.nd.pad.icr.utils;

/**
 * 对象为空性检查工具类
 */
public final class EmptyCheck {
	
	/**
	 * 判断字符串是否为空或为"null"字符串
	 * 
	 * 纯空格也判断为空返回true
	 * 
	 * @param str 待判断的字符串
	 * @return 字符串判断结果
	 */
	@Deprecated
	public static boolean isEmptyOrNullString(String str) {
	    // "null" is compared without trimming. So "NULL" counts as empty but " null " does not.
	    return StringUtils2.isBlank(str) || "null".equalsIgnoreCase(str);
	}
	
	/**
	 * 判断字符串是否为非空字符串
	 * 
	 * @param str 字符串
	 * @return 字符串非空，返回true，否则返回false
	 */
	@Deprecated
	public static boolean isNotEmptyString(String str) {
		return !isEmptyOrNullString(str);
	}

	/**
	 * 判断对象是否为空
	 * 
	 * @param obj 对象
	 * @return 对象是空
	 */
	@Deprecated
	public static boolean isNullObject(Object obj) {
		return obj == null;
	}
	
	/**
	 * 判断对象是否非空，与isNullObject相反
	 * 
	 * @param obj 对象
	 * @return 对象非空，返回true，否则返回false
	 * 
	 * @see EmptyCheck#isNullObject(Object)
	 */
	@Deprecated 
	public static boolean isNotNullObject(Object obj) {
		return !isNullObject(obj);
	}

	/**
	 * 判断字符串是否为空，字符串为null时返回true，仅空格字符串时也返回true
	 * 
	 * 1. 只针对空字符串和null字符串处理，不对"null"字符串处理
	 * 2. 字符串仅输入空格时，相当于null
	 * 
	 * @param str 输入的字符串
	 * @return 返回输入字符串是否为空
	 */
	@Deprecated
	public static boolean isNullOrBlank(String str) {
		// trim also strips tabs and newlines, so "\t\n" is blank. The text "null" is not.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 判断字节数组是否非空且有内容
	 *
	 * @param data 字节数组
	 * @return 非null且长度大于0时返回true
	 */
	public static boolean isNotEmpty(byte[] data) {
		return data != null && data.length > 0;
	}

	/**
	 * 构造方法
	 */
	private EmptyCheck() {
		// 私有空方法
	}
}
