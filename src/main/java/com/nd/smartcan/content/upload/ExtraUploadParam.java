package com.nd.smartcan.content.upload;

/**
 * Settings of one chunked upload; a value of 0 or less keeps ContentDataProcessor's default.
 */
public class ExtraUploadParam {
    /** bytes per chunk */
    public int maxUploadLength;
    /** connect time-out, ms */
    public int maxConnectTime;
    /** read time-out, ms */
    public int readTime;
}
