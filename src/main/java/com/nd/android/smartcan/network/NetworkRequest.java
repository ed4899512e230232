/*
 * Holds one request for NetworkClient as a mutable builder. url() creates it, the setters return
 * this for chaining, and NetworkClientOkImpl reads it through the getters on each try.
 */
package com.nd.android.smartcan.network;

import com.nd.android.smartcan.network.mime.TypedOutput;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * One HTTP request for a {@link NetworkClient}: url, method code (0 GET, 1 POST, 2 PUT, 3 DELETE,
 * 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH), timeouts, retry policy, headers and body.
 */
public class NetworkRequest {

    private String mUrl;
    /**
     * 0, the default, sends GET.
     */
    private int mMethod;
    /**
     * Connect and read timeouts are in ms; 0, the default, gives httpclient no timeout.
     */
    private int mTimeoutMs;
    private int mReadTimeoutMs;
    /**
     * Created with 0 retries, so a request is tried once unless the object from getRetryPolicy()
     * is changed in place.
     */
    private final RetryPolicy mRetryPolicy = new RetryPolicy();
    private final List<Header> mHeaders = new ArrayList<Header>();
    private TypedOutput mOutput;

    public static NetworkRequest url(String url) {
        NetworkRequest request = new NetworkRequest();
        request.resetUrl(url);
        return request;
    }

    public NetworkRequest resetUrl(String url) {
        mUrl = url;
        return this;
    }

    public NetworkRequest method(int method) {
        mMethod = method;
        return this;
    }

    public NetworkRequest timeoutMs(int ms) {
        mTimeoutMs = ms;
        return this;
    }

    public NetworkRequest readTimeoutMs(int ms) {
        mReadTimeoutMs = ms;
        return this;
    }

    public NetworkRequest addHeader(String name, String value) {
        mHeaders.add(new BasicHeader(name, value));
        return this;
    }

    /**
     * A null list throws NullPointerException from ArrayList.addAll.
     */
    public NetworkRequest addHeaders(List<Header> headers) {
        mHeaders.addAll(headers);
        return this;
    }

    public NetworkRequest output(TypedOutput output) {
        mOutput = output;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getMethod() {
        return mMethod;
    }

    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return mReadTimeoutMs;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /**
     * Returns the live list, so changes to it change the request. Headers keep their order and are
     * all sent, duplicates included.
     */
    public List<Header> getHeaders() {
        return mHeaders;
    }

    public TypedOutput getOutput() {
        return mOutput;
    }

    /**
     * How often a request that failed to connect or timed out is sent again, and the wait between.
     */
    public static class RetryPolicy {
        /**
         * Tries after the first: 2 means up to 3 sends.
         */
        private int mMaxNumRetries;
        /**
         * Milliseconds passed to Thread.sleep between tries; a negative value makes sleep throw
         * IllegalArgumentException.
         */
        private int mRetryWaitTime;

        public void setMaxNumRetries(int maxNumRetries) {
            mMaxNumRetries = maxNumRetries;
        }

        public int getMaxNumRetries() {
            return mMaxNumRetries;
        }

        public void setRetryWaitTime(int retryWaitTime) {
            mRetryWaitTime = retryWaitTime;
        }

        public int getRetryWaitTime() {
            return mRetryWaitTime;
        }
    }
}
