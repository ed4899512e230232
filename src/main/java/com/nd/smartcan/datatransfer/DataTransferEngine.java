package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.SelfException.DuplicateTaskException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the transfer tasks on the configured executor and keeps the running ones by key. A task submitted for the key
 * of one that was asked to stop runs once that one has left, unless a stop order comes first.
 */
public class DataTransferEngine {

    final DataTransferConfiguration configuration;
    private final Map<String, DataTransferTask> tasks = new ConcurrentHashMap<String, DataTransferTask>();
    /** Tasks waiting for the stopped task of their key to leave. */
    private final Map<String, DataTransferTask> next = new ConcurrentHashMap<String, DataTransferTask>();

    DataTransferEngine(DataTransferConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A task whose key is still running, and not asked to stop, is refused.
     */
    synchronized void submit(DataTransferTask task) throws DuplicateTaskException {
        DataTransferTask running = tasks.putIfAbsent(task.getTaskId(), task);
        if (running == null) {
            configuration.taskExecutor.execute(task);
        } else if (!running.isStop() || next.putIfAbsent(task.getTaskId(), task) != null) {
            throw new DuplicateTaskException("task is running: " + task.getTaskId());
        }
    }

    /**
     * Asks the running task to stop; it ends at its next check and then leaves the engine.
     */
    synchronized void stop(String key) {
        next.remove(key);
        DataTransferTask task = tasks.get(key);
        if (task != null) {
            task.stop();
        }
    }

    public synchronized void removeByKey(String key) {
        DataTransferTask waiting = next.remove(key);
        if (waiting == null) {
            tasks.remove(key);
        } else {
            tasks.put(key, waiting);
            configuration.taskExecutor.execute(waiting);
        }
    }
}
