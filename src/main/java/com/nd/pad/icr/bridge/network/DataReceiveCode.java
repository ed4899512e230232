/*
 * Outcomes of receiving data, each a numeric code with fixed description text. 1 accepts and 0
 * means no data is needed; every other code is negative and marks an error. The codes -10001 to
 * -10004 share their numbers with the matching FileReceiveCode errors.
 */
package com.nd.pad.icr.bridge.network;

public enum DataReceiveCode {
    ACCEPT(1, "正常接收"),
    NO_NEED_DATA(0, "无需接收"),
    ERROR_INVALID_DATAINFO(-10001, "无效的数据描述信息"),
    ERROR_NO_LISTENER(-10002, "没有监听器处理"),
    ERROR_LOST_DATAINFO(-10003, "缺失数据描述信息"),
    ERROR_NO_ACTIVITY_HANDLER(-10004, "没有活动监听此数据"),
    ERROR_REC_FILE_SPACE_LACK(-20001, "无法接收课件，空间不足"),
    ERROR_REC_FILE_CLASS_STATUS(-20002, "不在上课状态"),
    ERROR_SCREENSHOT_PUSHING_STATUS(-20003, "不在推送屏幕状态"),
    ERROR_REC_FILE_COURSEWARE_KEY_DIF(-20004, "传输的课件key与保存的课件key不相同"),
    ERROR_REC_FILE_LESSON_INFO_NULL(-20005, "课堂信息异常");

    private int code;
    private String message;

    private DataReceiveCode(int code, String message) {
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
