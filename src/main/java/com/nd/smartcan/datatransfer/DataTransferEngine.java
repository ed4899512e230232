package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.SelfException.DuplicateTaskException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the transfer tasks on the configured executor and keeps the running ones by key.
 */
public class DataTransferEngine {

    final DataTransferConfiguration configuration;
    private final Map<String, DataTransferTask> tasks = new ConcurrentHashMap<String, DataTransferTask>();

    DataTransferEngine(DataTransferConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A task whose key is still running is refused.
     */
    void submit(DataTransferTask task) throws DuplicateTaskException {
        if (tasks.putIfAbsent(task.getTaskId(), task) != null) {
            throw new DuplicateTaskException("task is running: " + task.getTaskId());
        }
        configuration.taskExecutor.execute(task);
    }

    /**
     * Asks the running task to stop; it ends at its next check and then leaves the engine.
     */
    void stop(String key) {
        DataTransferTask task = tasks.get(key);
        if (task != null) {
            task.stop();
        }
    }

    public void removeByKey(String key) {
        tasks.remove(key);
    }
}
