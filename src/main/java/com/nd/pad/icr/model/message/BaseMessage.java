/*
 * Holds the class session id a message belongs to; it stays null until set.
 */
package com.nd.pad.icr.model.message;

/**
 * 课堂消息的基础属性：所属课堂会话ID
 */
public class BaseMessage {
    private String classSessionId;

    public String getClassSessionId() {
        return classSessionId;
    }

    public void setClassSessionId(String classSessionId) {
        this.classSessionId = classSessionId;
    }
}
