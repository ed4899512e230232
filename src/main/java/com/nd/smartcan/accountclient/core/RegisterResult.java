/*
 * Holds the user name, user id and nickname from a registration response, and its nested converter
 * builds one from a JSON object with Jackson's streaming parser. toObject reads only the top-level
 * user_id, user_name and nick_name fields and skips every other value. It returns null for null or
 * empty input, for input that is not an object, or when parsing fails; failures are logged as
 * warnings. toJson always returns null, so conversion goes only from JSON to object.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.IJsonConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册结果
 *
 */
public final class RegisterResult {
    /**
     * TAG 信息
     */
    private static final String TAG = "RegisterResult";

    /**
     * 用户名
     */
    private String mstrUserName;

    /**
     * 用户UID
     */
    private long mlUserID;

    /**
     * 用户昵称
     */
    private String mstrNickName;

    public String getNickName() {
        return mstrNickName;
    }

    public void setNickName(String mstrNickName) {
        this.mstrNickName = mstrNickName;
    }

    public long getUserId() {
        return mlUserID;
    }

    public void setUserId(long mlUserID) {
        this.mlUserID = mlUserID;
    }

    public String getUserName() {
        return mstrUserName;
    }

    public void setUserName(String mstrUserName) {
        this.mstrUserName = mstrUserName;
    }

    /**
     * 登录结果转换器
     *
     */
    public final static class LoginResultConverter implements IJsonConverter {

        /**
         * Serialization is not supported by this converter.
         */
        public String toJson(Object obj) {
            return null;
        }

        public Object toObject(String json) {
            Object result = null;
            // Null or empty text returns null before any parser is created.
            if (null == json || json.isEmpty()) {
                return result;
            }

            JsonFactory jf = new JsonFactory();
            // try-with-resources closes the parser on every exit path, in addition to the explicit
            // close calls inside.
            try (JsonParser jp = jf.createJsonParser(json)) {
                // Input must start with an object; an array or a bare value such as "42" yields
                // null.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    jp.close();
                    return result;
                }
                RegisterResult loginResult = new RegisterResult();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    // The loop stops at the closing brace of the top-level object, so each pass
                    // begins on a field name.
                    String fieldName = jp.getCurrentName();
                    // 移到值
                    jp.nextToken();
                    //获取用户id
                    if (fieldName.equals("user_id")) {
                        // A user_id that is not numeric makes getLongValue throw; the catch below
                        // then leaves the whole result null.
                        loginResult.setUserId(jp.getLongValue());
                    } else if (fieldName.equals("user_name")) {
                        loginResult.setUserName(jp.getText());
                    } else if (fieldName.equals("nick_name")) {
                        loginResult.setNickName(jp.getText());
                    } else {
                        // A nested object or array under any other key is skipped whole, keeping
                        // the loop at the top level; for a scalar it does nothing.
                        jp.skipChildren();
                    }
                }
                jp.close();
                // Assigned only after the loop completes, so a failure partway yields null, not a
                // partly filled result.
                result = loginResult;

            } catch (JsonParseException e) {
                // Errors are logged and swallowed; callers see only the null return.
                Logger.w(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.w(TAG, e.getMessage());
            }

            return result;
        }

        /**
         * 解析Map
         *
         * @param json JSON串
         * @return Map实例
         */
        private Map<String, String> parseJsonMap(String json) {
            Map<String, String> map = null;

            // Returns null for null or empty input, for non-object input, or on a parse error.
            if (null == json || json.isEmpty()) {
                return map;
            }

            JsonFactory jf = new JsonFactory();
            try {
                JsonParser jp;
                jp = jf.createJsonParser(json);
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    jp.close();
                    return map;
                }
                Map<String, String> parsed = new HashMap<String, String>();

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    // 移到值
                    jp.nextToken();
                    // Values are stored as their text form, so {"a":1} maps a to "1".
                    parsed.put(fieldName, jp.getText());
                }
                jp.close();
                map = parsed;

            } catch (JsonParseException e) {
                Logger.w(TAG, e.getMessage());
            } catch (IOException e) {
                Logger.w(TAG, e.getMessage());
            }

            return map;
        }

    }
}
