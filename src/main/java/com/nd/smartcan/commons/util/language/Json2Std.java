package com.nd.smartcan.commons.util.language;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text into standard Java values: a Map for an object, a List for an array.
 */
public class Json2Std {

    private Object mResult;

    public Json2Std(String json) {
        try {
            mResult = getObectMapper().readValue(json, Object.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The mapper shared with JsonUtils.
     */
    public static ObjectMapper getObectMapper() {
        return JsonUtils.getInstance();
    }

    public boolean isMap() {
        return mResult instanceof Map;
    }

    /**
     * @return the object parsed, or null when the text was not a JSON object.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getResultMap() {
        return isMap() ? (Map<String, Object>) mResult : null;
    }

    /**
     * @return the array parsed, or null when the text was not a JSON array.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getResultArray() {
        return mResult instanceof List ? (List<Object>) mResult : null;
    }
}
