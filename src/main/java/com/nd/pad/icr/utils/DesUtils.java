/*
 * Encrypts and decrypts strings with DES under one key held in a static field, so text encrypted
 * here only decrypts with that same key. encrypt turns UTF-8 bytes into DES output and then Base64
 * text, and decrypt reverses those steps. Both return their input unchanged on null, empty or
 * failing input, so a caller cannot tell a failure from a result.
 */
package com.nd.pad.icr.utils;

import com.nd.smartcan.commons.util.security.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * <p>Description: DES 加密、解密</p>
 */
public final class DesUtils {
	
	/**
	 * des 加密,解密时密钥值需要一致
	 */
	private DesUtils() {
	}

	/**
	 *  字节数组数据的编码字符格式
	 */
	private static String charset = "UTF-8";

	/**
	 * 密钥
	 */
	private static String key = "PLACEHOLDER_DES_KEY";

	/**
	 *  用默认编码将字符串加密
	 * 
	 * @param oriStr
	 * @return 加密后的字符串，加密发生异常时返回原字符串
	 */
	public static String encrypt(String oriStr) {
		if (oriStr != null && oriStr.length() > 0) {
			try {
				byte[] oriByte = oriStr.getBytes(charset);
				byte[] encryptdedByte = desEncrypt(oriByte);
				oriStr = Base64.encode(encryptdedByte);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return oriStr;
	}

	/**
	 * 用默认编码将字符串解密
	 * 
	 * @param encryptedStr
	 * @return 解密后的字符串，解密发生异常时返回原字符串
	 */
	public static String decrypt(String encryptedStr) {
		if (encryptedStr != null && encryptedStr.length() > 0) {
			try {
				byte[] encryptedByte = Base64.decode(encryptedStr);
				byte[] decryptedByte = desDecrypt(encryptedByte);
				encryptedStr = new String(decryptedByte, charset);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return encryptedStr;
	}

	/**
	 * 用默认密钥加密字节数组中的数据，返回加密后的字节数组
	 * 
	 * @param oriByte
	 * @return
	 */
	public static byte[] desEncrypt(byte[] oriByte) {
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			// DESKeySpec uses the first eight bytes of the key, encoded with the platform default
			// charset. A shorter key fails with InvalidKeyException, which sneakyThrow rethrows.
			SecretKey securekey = keyFactory.generateSecret(new DESKeySpec(key
					.getBytes()));

			// The bare "DES" transformation leaves mode and padding to the provider default, so
			// output decrypts only where the same defaults apply.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey);

			return cipher.doFinal(oriByte);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 用默认密钥解密字节数组中的数据并返回
	 * 
	 * @param encryptedByte
	 * @return
	 */
	public static byte[] desDecrypt(byte[] encryptedByte) {
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(new DESKeySpec(key
					.getBytes()));

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, securekey);

			return cipher.doFinal(encryptedByte);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * 不声明受检异常而原样抛出
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
