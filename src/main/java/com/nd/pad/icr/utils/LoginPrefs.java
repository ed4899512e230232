package com.nd.pad.icr.utils;

import android.content.SharedPreferences;

/**
 * 登录信息保存的工具类
 * 
 * 对SharedPreference进行封装
 * 
 * 保存的信息包括
 * 1. 用户名
 * 2. 密码
 * 3. 是否保存用户名和密码
 * 4. 用户的部分信息
 * 5. 用户机构ID
 */
public final class LoginPrefs {
	/**
	 * 默认构造方法
	 */
    private LoginPrefs() {
	}

	/**
	 * 默认字符串实现
	 *
	 * @param str 字符串
	 * @return 保证非空的值
	 */
	private static String nonNull(String str) {
		// Missing values read as "" rather than null.
		return str == null ? "" : str;
	}

	/**
	 * 获取加密的用户名或密码参数
	 * 
	 * @param settingName 加密参数名
	 * @return 参数的明文值
	 */
	private static String getEncryptedPref(String settingName) {
		// 获取加密的设置值
		String encryptedVal = SharedPrefsProvider.getDefaultSharedPreference().getString(settingName, null);

		// 如果设置值非空，则先解密再返回
		if (encryptedVal != null) {
			// If decryption yields null, nonNull still returns "".
			encryptedVal = DesUtils.decrypt(encryptedVal);
		}

		return nonNull(encryptedVal);
	}

	/**
	 * 更新用户名和密码等加密参数
	 * 
	 * @param settingName 加密参数名
	 * @param settingVal 加密参数明文值
	 */
	private static void putEncryptedPref(String settingName, String settingVal) {
		// 当设置值为空时，删除设置
		SharedPreferences.Editor editor = SharedPrefsProvider.getDefaultSharedPreference().edit();

		String encryptedVal = null;
		// A null or empty value removes the key rather than storing an encrypted empty string.
		if (settingVal != null && !settingVal.isEmpty()) {
			// 先加密再更新设置值
			encryptedVal = DesUtils.encrypt(settingVal);
			// A null or empty encryption result also removes the key, so the previously stored
			// value is not kept.
			if (encryptedVal != null && !encryptedVal.isEmpty()) {
				editor.putString(settingName, encryptedVal);
			} else {
				editor.remove(settingName);
			}
		} else {
			editor.remove(settingName);
		}

		// apply writes to disk asynchronously. Reads through the same SharedPreferences see the
		// change at once.
		editor.apply();
	}

	/**
	 * 获取用户名
	 * 
	 * @return 用户名
	 */
	public static String getUserName() {
		return getEncryptedPref("user_name_encrypt");
	}

	/**
	 * 更新用户名
	 * 
	 * @param userName 用户昵称
	 */
	public static void setUserName(String userName) {
		putEncryptedPref("user_name_encrypt", userName);
	}

	/**
	 * 获取用户密码
	 *
	 * @return 用户密码
	 */
	public static String getPassword() {
		return getEncryptedPref("password_encrypt");
	}

	/**
	 * 更新用户密码
	 *
	 * @param userName 用户密码
	 */
	public static void setPassword(String userName) {
		putEncryptedPref("password_encrypt", userName);
	}

	/**
	 * 获取是否记忆用户名和密码标记
	 *
	 * @return 是否记忆用户名和密码的标记
	 */
	public static boolean getRememberLoginData() {
		// Reads true when the flag was never set, and also after clearLoginData removes it.
		return SharedPrefsProvider.getDefaultSharedPreference().getBoolean("remember_login_data", true);
	}

	/**
	 * 设置是否记忆用户名和密码标记
	 *
	 * @param rememberLoginData 是否记忆用户名和密码标记
	 */
	public static void setRememberLoginData(boolean rememberLoginData) {
		SharedPreferences.Editor editor = SharedPrefsProvider.getDefaultSharedPreference().edit();
		editor.putBoolean("remember_login_data", rememberLoginData);
		editor.apply();
	}

	/**
	 * 获取用户的部分信息
	 *
	 * @return 用户信息的字符串表示
	 */
	public static String getUserInfo() {
		return getEncryptedPref("user_info_encrypt");
	}

	/**
	 * 获取用户机构ID
	 *
	 * @return 用户机构ID
	 */
	public static long getUserOrgId() {
		// -1 means no organisation ID has been stored.
		return SharedPrefsProvider.getDefaultSharedPreference().getLong("user_org_id", -1L);
	}

	/**
	 * 清楚登录信息
	 */
	public static void clearLoginData() {
		// user_org_id is left in place. Only these four keys are removed.
		SharedPreferences.Editor editor = SharedPrefsProvider.getDefaultSharedPreference().edit();
		editor.remove("user_name_encrypt");
		editor.remove("password_encrypt");
		editor.remove("remember_login_data");
		editor.remove("user_info_encrypt");
		editor.apply();
	}
}
