package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.datalayer.pending.PendingRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data layer's background thread: when the app is back (network regained), it sends the
 * requests that wait in the pending queue.
 */
public final class WorkerThread {

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private WorkerThread() {
    }

    public static void appToForeground() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PendingRequest.sendPendingRequests();
            }
        });
    }
}
