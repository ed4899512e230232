/*
 * Builds Message objects with a fresh random UUID id and the given type tag, optionally filling
 * the properties with JSON text. parse turns the properties back into an object of the requested
 * class through JsonUtils2.
 */
package com.nd.pad.icr.message;

import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.UuidUtils;

/**
 * <p/>
 * 消息工厂，用来创建消息体，和解析消息内容
 */
public final class MessageFactory {

    /**
     * 避免实例化
     */
    private MessageFactory() {
    }

    /**
     * 创建消息体
     *
     * @param methodTag 方法标注
     * @return 相应的消息对象
     */
    public static Message create(String methodTag) {
        // Properties stay null; parse on such a message logs a warning and returns null.
        Message message = new Message();
        message.setId(UuidUtils.randomUuid());
        message.setType(methodTag);
        return message;
    }

    /**
     * 创建消息体
     *
     * @param methodTag  方法标注
     * @param properties 消息属性，如果properties已经是字符串则认为已经是json字符串，不做转换
     * @return 相应的消息对象
     */
    public static Message create(String methodTag, Object properties) {
        Message message = new Message();
        message.setId(UuidUtils.randomUuid());
        message.setType(methodTag);
        if (properties != null) {
            // A String is stored unchanged, so "abc" becomes properties abc rather than the JSON
            // string "\"abc\"", and it must already be valid JSON for parse to work.
            if (properties instanceof String) {
                message.setProperties((String) properties);
            } else {
                // If toJson returns null, the properties simply stay null.
                message.setProperties(JsonUtils2.toJson(properties));
            }
        }
        return message;
    }

    /**
     * 解析获取消息的属性
     *
     * @param message 消息对象
     * @param clazz   要转换的类
     * @param <T>     目标类型
     * @return 转换后的对象
     */
    public static <T> T parse(Message message, Class<T> clazz) {
        T result = null;
        // A null message, null properties or null class gives a warning and null. A JSON parse
        // failure gives whatever fromJson returns.
        if (message != null && message.getProperties() != null && clazz != null) {
            result = JsonUtils2.fromJson(message.getProperties(), clazz);
        } else {
            IcrLog.logWarn("Params not valid, message = " + message + ", class = " + clazz);
        }
        return result;
    }
}
