/*
 * Static helpers for the account client: a salted MD5 digest used to hash passwords, and a mapping
 * from integer request-method codes to method names.
 */
package com.nd.smartcan.accountclient;

import com.nd.smartcan.commons.util.logger.Logger;

import java.io.Serializable;
import java.security.MessageDigest;

final class UCUtil implements Serializable {
    private static final String TAG = "UCUtil";
    private static final long serialVersionUID = -3093585708847108983L;

    private UCUtil() {
    }

    /**
     * 加盐MD5密码加密
     *
     * @param password
     * @return 32位小写十六进制字符串
     */
    public static String encryptMD5WithSalt(String password) {
        String result;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};
        // getBytes uses the platform default charset, so non-ASCII passwords are hashed in that
        // encoding.
        byte[] salt = new String("fdjf,jkgfkl").getBytes();
        byte[] bugger = password.getBytes();
        // 拼接: 密码 + 4个固定字节 + 盐
        int size = 4 + bugger.length + salt.length;
        int allot = 0;
        byte[] cash = new byte[size];
        for (int i = 0; i < bugger.length; ++i) {
            cash[allot] = bugger[i];
            allot++;
        }
        cash[allot] = (byte) 0xa3;
        allot++;
        cash[allot] = (byte) 0xac;
        allot++;
        cash[allot] = (byte) 0xa1;
        allot++;
        cash[allot] = (byte) 0xa3;
        allot++;
        for (byte anOld : salt) {
            cash[allot] = anOld;
            allot++;
        }
        try {
            MessageDigest mmd = MessageDigest.getInstance("MD5");
            mmd.update(cash);
            byte[] md = mmd.digest();

            char str[] = new char[md.length * 2];
            int k = 0;
            for (byte byte0 : md) {
                // Each digest byte becomes two hex chars, high nibble first; the & 0xf is needed
                // because the byte is sign-extended before shifting, e.g. -1 gives 0x0fffffff
                // after >>> 4 and 'f' after masking. A 16-byte MD5 gives 32 chars.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            Logger.w(TAG, e.getMessage());
            result = "".toLowerCase();
        }
        return result;
    }

    /**
     * 获取标准的请求方法名
     *
     * @param method 请求方法编号
     */
    public static String methodToString(int method) {
        // Codes 0 to 7 map to standard method names and -1 to its own name; any other code falls
        // back to GET, e.g. 9 returns GET.
        switch (method) {
            case -1:
                return "DEPRECATED_GET_OR_POST";
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "HEAD";
            case 5:
                return "OPTIONS";
            case 6:
                return "TRACE";
            case 7:
                return "PATCH";
            default:
                return "GET";
        }
    }
}
