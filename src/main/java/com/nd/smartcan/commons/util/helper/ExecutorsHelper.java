package com.nd.smartcan.commons.util.helper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The framework's shared executors. Network work runs one task at a time, in the order given.
 */
public final class ExecutorsHelper {

    private static final ExecutorsHelper sInstance = new ExecutorsHelper();

    private final ExecutorService mNetworkExecutor = Executors.newSingleThreadExecutor();

    private ExecutorsHelper() {
    }

    public static ExecutorsHelper instance() {
        return sInstance;
    }

    public Executor getNetworkExecutor() {
        return mNetworkExecutor;
    }
}
