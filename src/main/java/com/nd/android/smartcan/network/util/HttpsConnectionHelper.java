package com.nd.android.smartcan.network.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Https的连接辅助类.
 *
 */
public class HttpsConnectionHelper {

	private static SSLSocketFactory sAllHostsValidSocketFactory;

	private static HostnameVerifier sAllHostsValidVerifier;

    /**
     * 得到一个使用系统默认证书校验的SSL Socket Factory，用于任何HTTPS请求
     */
    public synchronized static SSLSocketFactory getAllHostsValidSocketFactory() {

        if (sAllHostsValidSocketFactory == null) {

            try {
                SSLContext mSSLContext = javax.net.ssl.SSLContext
                            .getInstance("SSL");
                mSSLContext.init(null, null, new SecureRandom());
                sAllHostsValidSocketFactory = mSSLContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }

        return sAllHostsValidSocketFactory;
    }

    /**
     * 得到系统默认的主机名校验器
     */
    public synchronized static HostnameVerifier getAllHostsValidVerifier() {

        if (sAllHostsValidVerifier == null) {
            sAllHostsValidVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        return sAllHostsValidVerifier;
    }
}
