package com.nd.smartcan.frame.update;

/**
 * The update server's reply: code "0" on success, a message, and the version found.
 */
public class VersionEntity {
    public String code;
    public String msg;
    public VersionInfo data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public VersionInfo getData() {
        return data;
    }
}
