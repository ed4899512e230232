/*
 * Keeps one shared registry of callbacks keyed by notification name; register appends a callback
 * to its name's list, creating the list the first time that name is seen.
 */
package com.nd.smartcan.datalayer.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data layer's receivers of named notifications.
 */
public final class NotificationCenter {

    private static final NotificationCenter sInstance = new NotificationCenter();

    private final Map<String, List<ActionCallBack>> mReceivers = new HashMap<String, List<ActionCallBack>>();

    private NotificationCenter() {
    }

    public static NotificationCenter instance() {
        return sInstance;
    }

    /**
     * Synchronized because the HashMap and ArrayList are not thread-safe; a callback registered
     * twice under one name is stored twice.
     */
    public synchronized void register(String name, ActionCallBack callBack) {
        List<ActionCallBack> receivers = mReceivers.get(name);
        if (receivers == null) {
            receivers = new ArrayList<ActionCallBack>();
            mReceivers.put(name, receivers);
        }
        receivers.add(callBack);
    }
}
