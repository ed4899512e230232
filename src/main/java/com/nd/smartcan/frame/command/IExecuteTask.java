package com.nd.smartcan.frame.command;

import com.nd.smartcan.frame.util.SafeAsyncTask;

/**
 * A command that is handed the task it runs in, so that it can cancel it.
 */
public interface IExecuteTask {
    void beginTask(SafeAsyncTask task);
}
