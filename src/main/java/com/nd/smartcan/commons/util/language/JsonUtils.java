/*
 * Converts between JSON text and Java objects, maps and lists through one shared, statically
 * configured Jackson ObjectMapper. The mapper skips unknown properties when reading, writes beans
 * with no properties as empty objects instead of failing, and formats dates as year-month-day.
 * Each method wraps Jackson's checked exceptions in a RuntimeException carrying only the message.
 * The typed json2map and json2list first read into generic maps, then convert each element with
 * map2pojo.
 */
package com.nd.smartcan.commons.util.language;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于实现JSON与POJO的转换以及POJO List与JSON的相互转换
 * 本类使用的是 JACKSON JSON转换工具
 * 
 */
@SuppressLint("SimpleDateFormat")
public class JsonUtils {

    /**
     * Shared by every method and exposed by getInstance, so configuration changes made through
     * getInstance affect all conversions here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper(); // can reuse, share globally

    static {
        // 忽略对象多余的属性
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // 忽略空Bean的问题。如果有无法序列化的POJO,比如私有内部类时。也可以忽略。仅仅转换为空json
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // 配置生成的Json的日期
        objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
    }

    //这是个工具类，不允许实例化。
    private JsonUtils() {
    }

    /**
     * 获取共享的ObjectMapper对象
     */
    public static ObjectMapper getInstance() {
        // Callers receive the same mapper instance, not a copy.
        return objectMapper;
    }

    /**
     * 将对象转换为JSON字符串
     * 
     * @param pojo 对象
     * @return JSON字符串
     */
    public static String obj2json(Object pojo) {
        try {
            // Jackson writes a null pojo as the JSON literal null.
            return objectMapper.writeValueAsString(pojo);
        }
        catch (JsonGenerationException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将JSON字符串转换为一个list对象
     * 
     * @param jsonStr json字符串
     * @return List对象
     */
    public static List<?> json2list(String jsonStr) {
        try {
            // With no element type given, Jackson builds objects as LinkedHashMap, arrays as
            // ArrayList, whole numbers as Integer or Long and decimals as Double.
            return objectMapper.readValue(jsonStr, new TypeReference<List<?>>() {
            });
        }
        catch (JsonParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将JSON字符串转换为Pojo
     * 
     * @param jsonStr json字符串
     * @param valueType pojo类型
     * @return pojo对象
     */
    public static <T> T json2pojo(String jsonStr, Class<T> valueType) {
        try {
            // Unknown JSON fields are skipped because of the mapper setting; fields absent from
            // the JSON keep the POJO's defaults.
            return objectMapper.readValue(jsonStr, valueType);
        }
        catch (JsonParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将JSON数据转换为Map<String, Object>
     * 建议直接通过JSONObject对象本身的方法来实现转换
     * @param jsonStr
     * @return
     */
    public static <T> Map<String, Object> json2map(String jsonStr) {
        try {
            // Reads with the raw Map type, so nested values come back as maps, lists, strings,
            // numbers or booleans.
            return objectMapper.readValue(jsonStr, Map.class);
        }
        catch (JsonParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将JSON数据转换为值为pojo的Map<br>
     * 例如：Map&lt;String, User&gt; users = json2map(jsonStr, User.class);
     * 
     * @param jsonData
     * @param beanType
     * @return
     */
    public static <T> Map<String, T> json2map(String jsonData, Class<T> beanType) {
        try {
            // T is erased inside the anonymous TypeReference, so each value arrives as a generic
            // map. The loop then converts every value to beanType; e.g. {"a":{"name":"x"}} with
            // User gives a map from "a" to a User named x.
            Map<String, T> map = objectMapper.readValue(jsonData, new TypeReference<Map<String, T>>() {
            });
            // The result is a new HashMap, so the key order of the JSON is not kept.
            Map<String, T> result = new HashMap<>();
            Set<Entry<String, T>> entrys = map.entrySet();
            for (Entry<String, T> entry : entrys){
            	result.put(entry.getKey(), map2pojo((Map) entry.getValue(), beanType));
            }
            return result;
        }
        catch (JsonParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将一个Map对象转为JSON
     * 
     * @param map
     * @return
     */
    public static <T> String map2jsonStr(Map<?, T> map) {
        try {
            return objectMapper.writeValueAsString(map);
        }
        catch (JsonGenerationException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将一个Map<String, T>对象转为JSON
     * 
     * @param map
     * @return
     * @throws JSONException
     */
    public static <T> org.json.JSONObject map2jsonObj(Map<String, T> map) throws JSONException {
    	
        try {
            // Serializes to text first and then reparses it with org.json, so values become
            // org.json types; org.json parse errors surface as the declared JSONException.
            String json = objectMapper.writeValueAsString(map);
            return new org.json.JSONObject(json);
        } catch (JsonGenerationException e) {
            throw new RuntimeException(e.getMessage());
        } catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将JSON数据转换为pojo List<br>
     * 例如：List&lt;User&gt; users.class = json2list(jsonStr, User.class);
     * 
     * @param jsonStr
     * @param beanType
     * @return
     */
    public static <T> List<T> json2list(String jsonStr, Class<T> beanType) {
        List<T> resList = new ArrayList<T>();
        try {
            // As in the map form, the erased element type yields a list of maps, each converted by
            // map2pojo; the raw cast expects every element to be a JSON object.
            List<Map> list = (List) objectMapper.readValue(jsonStr, new TypeReference<List<T>>() {
            });
            for (Map map : list) {
                resList.add(map2pojo(map, beanType));
            }
            return resList;
        }
        catch (JsonParseException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将一个List集合转为一个JSON字符串
     * 
     * @param list
     * @return
     */
    public static <T> String list2jsonStr(List<T> list) {
        try {
            return objectMapper.writeValueAsString(list);
        }
        catch (JsonGenerationException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (JsonMappingException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 将一个集合数据转为一个POJO
     * 
     * @param map
     * @param beanType
     * @return
     */
    public static <T> T map2pojo(Map map, Class<T> beanType) {
        // convertValue maps field by field in memory without producing JSON text, under the same
        // unknown-property setting.
        return objectMapper.convertValue(map, beanType);
    }
}
