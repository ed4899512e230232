/*
 * Outcomes of receiving a file, each a numeric code with fixed description text: 1 accepts, 0 is
 * EXIST_FILE, and all negative codes are errors.
 */
package com.nd.pad.icr.bridge.network;

public enum FileReceiveCode {
    ACCEPT(1, "正常接收"),
    EXIST_FILE(0, "本地已存在此文件，无需接收"),
    ERROR_INVALID_FILEINFO(-10001, "无效的文件描述信息"),
    ERROR_NO_LISTENER(-10002, "没有监听器处理"),
    ERROR_LOST_FILEINFO(-10003, "缺失文件描述信息"),
    ERROR_NO_ACTIVITY_HANDLER(-10004, "没有活动监听此文件");

    private int code;
    private String message;

    private FileReceiveCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
