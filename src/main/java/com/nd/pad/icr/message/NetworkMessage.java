/*
 * Mutable container for a message sent over the network: activity type and id, JSON properties, a
 * block count, an extra int and binary data blocks. toString reports only how many data blocks
 * there are, and parseProperties decodes the properties through JsonUtils2.
 */
package com.nd.pad.icr.message;

import com.nd.pad.icr.utils.EmptyCheck;
import com.nd.pad.icr.utils.JsonUtils2;

/**
 * <p/>
 * 用于网络传输的消息
 */
public class NetworkMessage {

    private int activityType;   // ActivityType
    private String activityId;  // activity的ID
    private String properties;
    /**
     * Stored separately from data.length; the setters do not keep the two in step.
     */
    private int blockCount;
    private int extra;
    /**
     * The getter and setter share the array reference; they make no copy.
     */
    private byte[][] data;

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public byte[][] getData() {
        return data;
    }

    public void setData(byte[][] data) {
        this.data = data;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NetworkMessage{");
        sb.append("activityType='").append(activityType)
                .append("'activityId='").append(activityId).append('\'');
        sb.append(", properties='").append(properties).append('\'');
        sb.append(", blockCount=").append(blockCount);
        sb.append(", extra=").append(extra);
        // With null data, the length part is left out instead of printing null.
        if (data != null) {
            sb.append(", data length=").append(data.length);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * 解析获取消息的属性
     *
     * @param clazz 要转换的类
     * @param <T>   目标类型
     * @return 转换后的对象
     */
    public <T> T parseProperties(Class<T> clazz) {
        // Null or blank properties, such as "   ", return null without calling the parser.
        // Otherwise the result is whatever fromJson returns for the class.
        return EmptyCheck.isNullOrBlank(getProperties()) ? null :
                JsonUtils2.fromJson(getProperties(), clazz);
    }
}
