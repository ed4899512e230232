package com.nd.smartcan.commons.util.language;

import java.util.List;
import java.util.Map;

/**
 * Typed reads from a map of JSON values, with a default for a missing or unfit value.
 */
public final class MapHelper {

    private MapHelper() {
    }

    /**
     * A string is returned as is, a map or list as its JSON text, anything else as its text.
     */
    public static String getStringValueByKey(Map map, String key, String defValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defValue;
        }
        if (value instanceof Map || value instanceof List) {
            return JsonUtils.obj2json(value);
        }
        return String.valueOf(value);
    }

    public static long getLongValueByKey(Map map, String key, long defValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int getIntValueByKey(Map map, String key, int defValue) {
        return (int) getLongValueByKey(map, key, defValue);
    }

    public static List getListByKey(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List) value : null;
    }

    public static Map getMapByKey(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map) value : null;
    }

    /**
     * Turns each Long value of the map into its text.
     */
    @SuppressWarnings("unchecked")
    public static void mapValueLongToString(Map map) {
        for (Object entry : map.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (e.getValue() instanceof Long) {
                e.setValue(String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * mapValueLongToString on each map of the list.
     */
    public static void listMapValueLongToString(List list) {
        for (Object item : list) {
            if (item instanceof Map) {
                mapValueLongToString((Map) item);
            }
        }
    }
}
