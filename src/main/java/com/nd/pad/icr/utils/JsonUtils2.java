/*
 * Wraps JsonUtils so that JSON conversion never throws. Failures are logged under the UTILS_JSON
 * tag and null is returned. The static block runs once, when the class is first used, before
 * either method.
 */
package com.nd.pad.icr.utils;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.smartcan.commons.util.language.JsonUtils;

import java.text.SimpleDateFormat;

/**
 * json工具类
 *
 */
public final class JsonUtils2 {

    private static final LogTag[] logTag = {
            LogTag.UTILS_JSON
    };

    private static final ObjectMapper objectMapper;

    static {
        // Configures objectMapper to ignore unknown properties, to accept beans with no properties
        // and to use yyyy-MM-dd dates. The last line sets NON_NULL inclusion on the object
        // JsonUtils.getInstance() returns.
        objectMapper = new ObjectMapper();

        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));

        JsonUtils.getInstance().setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private JsonUtils2() {
        // Hidden
    }

    /**
     * 将一个对象的json序列化为一个字符串
     * @param t 要序列化的对象
     * @return json字符串
     */
    public static String toJson(Object t) {
        try {
            return JsonUtils.obj2json(t);
        } catch (Exception e) {
            e.printStackTrace();
            IcrLog.logTaggedError(logTag, "Object to json failed, obj = " + t.toString());
        }

        return null;
    }

    /**
     * 使用json字符串创建一个对象
     * @param json json字符串
     * @param type json字符串对应的对象的类
     * @return 反序列化的对象
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return JsonUtils.json2pojo(json, type);
        } catch (Exception e) {
            // The whole input text is logged with the stack trace.
            IcrLog.logTaggedError(logTag, "createFromJson failed\n" + Log.getStackTraceString(e) + "\nmessage = " + json);
            return null;
        }
    }

}
