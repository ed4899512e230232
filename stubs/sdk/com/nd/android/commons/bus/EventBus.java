package com.nd.android.commons.bus;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Stand-in for the maker's event bus library (no served package), with the calls the framework's
 * pages make: a page is registered as a receiver of events while it is started.
 */
public final class EventBus {

    private static final Set<Object> sReceivers = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    private EventBus() {
    }

    public static void registerAnnotatedReceiver(Object receiver) {
        sReceivers.add(receiver);
    }

    public static void unregisterAnnotatedReceiver(Object receiver) {
        sReceivers.remove(receiver);
    }
}
