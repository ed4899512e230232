/*
 * Holds arguments for the whole process in a concurrent map; DataLayerBase binds each of them into
 * a data source's request when it builds the source, so a change reaches only sources built
 * afterwards.
 */
package com.nd.smartcan.datalayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Arguments bound for every data-layer request.
 */
public final class DataSourceGlobalArgument {

    private static final Map<String, Object> sArguments = new ConcurrentHashMap<String, Object>();

    private DataSourceGlobalArgument() {
    }

    public static void bindArgument(String key, Object value) {
        sArguments.put(key, value);
    }

    public static void unBindArgument(String key) {
        sArguments.remove(key);
    }

    public static Map<String, Object> getArguments() {
        // Returns the live map, not a copy.
        return sArguments;
    }
}
