/*
 * Holds the connection timeout, read timeout, retry count and retry delay for a login request, set
 * through either constructor or the setters with no check of range or sign.
 */
package com.nd.smartcan.accountclient.model;

/**
 * 登录选项设置
 *
 */
public class LoginOptions {

    private int mConnectionTimeout; // 连接超时时间
    private int mReadTimeout; // 读取超时时间
    /**
     * Starts at -1 when the no-argument constructor is used, while the other three fields default
     * to 0; the four-argument constructor overwrites it.
     */
    private int mRetryAttempts = -1;// 重试次数
    private int mRetryDelays; // 重试间隔

    public LoginOptions() {
        super();
    }

    public LoginOptions(int connectionTimeout, int readTimeout, int retryAttempts, int retryDelays) {
        super();
        mConnectionTimeout = connectionTimeout;
        mReadTimeout = readTimeout;
        mRetryAttempts = retryAttempts;
        mRetryDelays = retryDelays;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public int getRetryAttempts() {
        return mRetryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        mRetryAttempts = retryAttempts;
    }

    public int getRetryDelays() {
        return mRetryDelays;
    }

    public void setRetryDelays(int retryDelays) {
        mRetryDelays = retryDelays;
    }

}
