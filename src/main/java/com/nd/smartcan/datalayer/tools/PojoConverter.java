package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.commons.util.language.JsonUtils;

import java.util.Map;

/**
 * Turns a data-layer row map into a POJO.
 */
public final class PojoConverter {

    private PojoConverter() {
    }

    public static <T> T map2pojo(Map map, Class<T> type) {
        return JsonUtils.map2pojo(map, type);
    }
}
