/*
 * Produces a random UUID as a 32-character lowercase hex string with no hyphens, built by padding
 * each 64-bit half of the UUID to 16 hex digits.
 */
package com.nd.pad.icr.utils;

import java.util.UUID;

/**
 * java.util.UUID的封装工具类
 * 
 * 主要用于生成随机的UUID字符串
 */
public final class UuidUtils {
	/**
	 * 默认构造方法
	 */
    private UuidUtils() {
	}

	/**
	 * 生成随机UUID算法
	 * 
	 * @return 随机生成的UUID字符串（32位十六进制，不含分隔符）
	 */
	public static String randomUuid() {
	    UUID uuid = UUID.randomUUID();

	    StringBuilder sb = new StringBuilder(36);

	    String m1 = Long.toHexString(uuid.getMostSignificantBits());
	    // Long.toHexString drops leading zeros, so a half such as 0x0abc… comes back with 15
	    // characters and gets one '0' prepended. This keeps every result exactly 32 characters
	    // long.
	    if (m1.length() < 16) {
	    	int delta = 16 - m1.length();
	    	for (int i = 0; i < delta; i++) {
	    		sb.append('0');
	    	}
	    }

	    sb.append(m1);

	    String m2 = Long.toHexString(uuid.getLeastSignificantBits());
	    if (m2.length() < 16) {
	    	int delta = 16 - m2.length();
	    	for (int i = 0; i < delta; i++) {
	    		sb.append('0');
	    	}
	    }

	    sb.append(m2);

	    return sb.toString();
	}
}
