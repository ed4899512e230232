package com.nd.smartcan.commons.util.language;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 常用的集合工具类，主要为一些常用的新型代码
 * 
 */
public class CollectionUtils {

	/**
	 * 判断一个集合是否为空
	 * 
	 * @param collection
	 * @return true : 空， false : 不为空
	 */
	public static <T> boolean isEmpty(Collection<T> collection) {
		// A null collection counts as empty.
		return collection == null || collection.size() == 0;
	}

	/**
	 * 判断一个数组是否为空
	 * 
	 * @param items
	 * @return true : 空， false : 不为空
	 */
	public static boolean isEmpty(int[] items) {
		return items == null || items.length == 0;
	}

	/**
	 * 判断一个数组是否为空
	 * 
	 * @param items
	 * @return true : 空， false : 不为空
	 */
	public static boolean isEmpty(long[] items) {
		return items == null || items.length == 0;
	}

	/**
	 * 判断一个数组是否为空
	 * 
	 * @param items
	 * @return true : 空， false : 不为空
	 */
	public static boolean isEmpty(byte[] items) {
		return items == null || items.length == 0;
	}

	/**
	 * 判断一个数组是否为空
	 * 
	 * @param items
	 * @return true : 空， false : 不为空
	 */
	public static boolean isEmpty(char[] items) {
		return items == null || items.length == 0;
	}

	/**
	 * 判断一个数组是否为空
	 * 
	 * @param items
	 * @return true : 空， false : 不为空
	 */
	public static <T> boolean isEmpty(T[] items) {
		return items == null || items.length == 0;
	}

	/**
	 * 将一个Object类型的数组转换成一个List
	 * 
	 * @param items
	 *            转换的原始数组，注意该数组可以为空，如果为空则会转换成一个空的List
	 * @return 转换后的ArrayList
	 */
	public static <T> List<T> arrayToList(T[] items) {
		// Always returns a new mutable ArrayList, never null and not backed by the array; null
		// elements are kept.
		List<T> newList = new ArrayList<T>();
		
		if (items != null && items.length != 0) {
			for (T item : items) {
				newList.add(item);
			}
		}
		
		return newList;
	}

	/**
	 * 将一个int类型的数组转换成一个Integer类型的List，注意进行了类型转换
	 * 
	 * @param items
	 *            转换的原始数组，注意该数组可以为空，如果为空则会转换成一个空的List
	 * @return 转换后的ArrayList
	 */
	public static List<Integer> intArrayToList(int[] items) {
		List<Integer> newList = new ArrayList<Integer>();
		
		if (items != null && items.length != 0) {
			for (Integer item : items) {
				newList.add(item);
			}
		}
		
		return newList;
	}

	/**
	 * 将一个long类型的数组转换成一个Long类型的List，注意进行了类型转换
	 * 
	 * @param items
	 *            转换的原始数组，注意该数组可以为空，如果为空则会转换成一个空的List
	 * @return 转换后的ArrayList
	 */
	public static List<Long> longArrayToList(long[] items) {
		List<Long> newList = new ArrayList<Long>();
		
		if (items != null && items.length != 0) {
			for (Long item : items) {
				newList.add(item);
			}
		}
		
		return newList;
	}

	/**
	 * 将一个double类型的数组转换成一个Double类型的List，注意进行了类型转换
	 * 
	 * @param items
	 *            转换的原始数组，注意该数组可以为空，如果为空则会转换成一个空的List
	 * @return 转换后的ArrayList
	 */
	public static List<Double> doubleArrayToList(double[] items) {
		List<Double> newList = new ArrayList<Double>();
		
		if (items != null && items.length != 0) {
			for (Double item : items) {
				newList.add(item);
			}
		}
		
		return newList;
	}

	/**
	 * 将一个List集合转换成一个数组 当数组长度小于集合中元素个数时，该方法会自动创建数组
	 * ***注意：该方法可能存在返回数组与指定模板数组不一致的问题，所以建议先判断一下***
	 * @param items
	 * @param tempArrays
	 * @return
	 */
	public static <T> T[] listToArray(List<T> items, T[] tempArrays) {
		// A null template gives null. A null or empty list gives a new zero-length array of the
		// template's component type, not the template itself. Otherwise toArray fills the template
		// when it is large enough, or allocates a new array.
		if (tempArrays == null) {
			return  null;
		} else if (items != null && items.size() != 0) {
			return items.toArray(tempArrays);
		} else {
			return (T[]) Array.newInstance(tempArrays.getClass().getComponentType(), 0);
		}
	}

	/**
	 * 将对象数组转换为long 数组
	 * 
	 * @param items
	 * @return
	 */
	public static long[] objectArrayToLongArray(Object[] items) {
		// Doubles and floats are truncated toward zero: 2.9 becomes 2 and -2.9 becomes -2. Strings
		// must be whole numbers, so "1.5" throws NumberFormatException. Null or any other type
		// leaves 0 at that index.
		long[] results;
		if (items != null && items.length != 0) {
			results = new long[items.length];
			for (int i = 0; i < items.length; i++) {
				Object object = items[i];
				if (object instanceof Long) {
					results[i] = (Long) object;
				} else if (object instanceof Double) {
					results[i] = ((Double) object).longValue();
				} else if (object instanceof Float) {
					results[i] = ((Float) object).longValue();
				} else if (object instanceof String) {
					results[i] = Long.parseLong((String) object);
				} else if (object instanceof Integer) {
					results[i] = (Integer) object;
				}
			}
		} else {
			results = new long[0];
		}
		return results;
	}

	/**
	 * 将对象数组转换为int 数组
	 * 
	 * @param items
	 * @return
	 */
	public static int[] objectArrayToIntArray(Object[] items) {
		// A long keeps only its low 32 bits: 4294967297L becomes 1. A double saturates: 1e10
		// becomes Integer.MAX_VALUE. Strings go through parseInt and throw on non-integers.
		// Unlisted types leave 0.
		int[] results;
		if (items != null && items.length != 0) {
			results = new int[items.length];
			for (int i = 0; i < items.length; i++) {
				Object object = items[i];
				if (object instanceof Long) {
					results[i] = ((Long) object).intValue();
				} else if (object instanceof Integer) {
					results[i] = (Integer) object;
				} else if (object instanceof Double) {
					results[i] = ((Double) object).intValue();
				} else if (object instanceof Float) {
					results[i] = ((Float) object).intValue();
				} else if (object instanceof String) {
					results[i] = Integer.parseInt((String) object);
				}
			}
		} else {
			results = new int[0];
		}
		return results;
	}
}
