/*
 * Runs a command always in the background through CommandHandler, and keeps the started
 * SafeAsyncTask so that cancel can reach it.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.frame.command.policy.HandlePolicy;
import com.nd.smartcan.frame.util.SafeAsyncTask;

public abstract class RequestCommand<T> extends BaseCommand<T> implements IExecuteTask {

    /**
     * Null until CommandHandler calls beginTask after starting the task.
     */
    protected SafeAsyncTask mTask;

    @Override
    public boolean needTask() {
        return true;
    }

    public void post(CommandCallback<T> callback) {
        // A null policy makes CommandHandler use HandlePolicyImpl.REQUEST.
        post(callback, null);
    }

    public void post(CommandCallback<T> callback, HandlePolicy policy) {
        CommandHandler.postCommand(this, callback, policy);
    }

    @Override
    public void cancel() {
        // Before beginTask has run, cancel does nothing.
        if (null != mTask) {
            mTask.cancel(true);
        }
    }

    @Override
    public void beginTask(SafeAsyncTask task) {
        this.mTask = task;
    }

}
