/*
 * Mutable holder for a message passed between dispatcher and handlers: an id, a type tag,
 * properties as JSON text, and binary data as an array of byte blocks.
 */
package com.nd.pad.icr.message;

import java.util.Arrays;

/**
 * <p/>
 * 分发使用的消息体
 */
public class Message {

    private String id;
    private String type;     // 消息类型
    private String properties;   // 消息属性（json字符串）
    /**
     * The getter and setter share the array reference; they make no copy.
     */
    private byte[][] buffer;    // 二进制数据

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public byte[][] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[][] buffer) {
        this.buffer = buffer;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Message{");
        sb.append("id='").append(id).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", properties='").append(properties).append('\'');
        // Arrays.toString prints each inner byte[] by its identity, such as "[B@1a2b", so the
        // output shows how many blocks there are and which arrays they are, not the bytes.
        sb.append(", buffer=").append(Arrays.toString(buffer));
        sb.append('}');
        return sb.toString();
    }
}
