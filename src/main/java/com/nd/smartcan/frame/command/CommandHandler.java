/*
 * Dispatches commands either on the calling thread or through a SafeAsyncTask. The
 * RetrieveDataCommand overload loads force flag, listener and parameters into the command and runs
 * it at once. For a general Command, needTask decides: false runs execute synchronously, true
 * wraps it in a task whose success or exception is passed to the callback, run on the policy's
 * executor or else the command's own. Exceptions on the synchronous paths are only logged.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.command.policy.HandlePolicy;
import com.nd.smartcan.frame.command.policy.HandlePolicyImpl;
import com.nd.smartcan.frame.util.SafeAsyncTask;

import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * 数据请求指令的分发中心
 *
 */
public final class CommandHandler {

    private static final String TAG = "CommandHandler";

    private CommandHandler() {
    }

    /**
     * 执行任直接执行的指令，一直在调用线程下执行
     *
     * @param command
     * @param listener
     * @param forceRetrieve
     */
    public static <L> void postCommand(final RetrieveDataCommand<L> command, final L listener,
                                       final Map<String, Object> param, final boolean forceRetrieve) {
        try {
            // All three setters run before execute, because RetrieveDataCommand.execute reads
            // these fields to call retrieveData.
            command.setForceRetrieve(forceRetrieve);
            command.setDataRetrieveListener(listener);
            command.setParam(param);
            command.execute();
        } catch (Exception e) {
            // Only the message is logged; the caller gets no failure signal.
            Logger.w(TAG, "postCommand:" + e.getMessage());
        }
    }

    /**
     * Passing a null policy makes the full overload fall back to HandlePolicyImpl.REQUEST.
     */
    public static <T> void postCommand(final Command<T> command, final CommandCallback<T> callback) {
        postCommand(command, callback, null);
    }

    /**
     * 处理指令
     *
     * @param command
     * @param callback
     * @param policy
     * @param <T>
     */
    public static <T> void postCommand(final Command<T> command, final CommandCallback<T> callback,
                                       final HandlePolicy policy) {
        HandlePolicy actualPolicy = policy;
        if (null == actualPolicy) {
            actualPolicy = HandlePolicyImpl.REQUEST;
        }

        // On the synchronous path the callback is never invoked, and the result of execute is
        // discarded.
        if (!command.needTask()) {
            try {
                command.execute();
            } catch (Exception e) {
                Logger.w(TAG, "postCommand:" + e.getMessage());
            }
            return;
        }

        SafeAsyncTask<T> task = new SafeAsyncTask<T>() {

            @Override
            public T call() throws JSONException {
                return command.execute();
            }

            @Override
            protected void onSuccess(T t) {
                // The base handling runs first, then the caller's callback receives the result.
                super.onSuccess(t);
                callback.onSuccess(t);
            }

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                callback.onFail(e);
            }

        };

        // A policy executor takes precedence over the command's own; if both are null, the task is
        // started without setting an executor.
        Executor e = actualPolicy.getExecutor();
        if (null == e) {
            e = command.getExecutor();
        }
        if (null != e) {
            task.executor(e);
        }
        task.execute();
        // The task is handed over only after it has started, so until then a command's cancel has
        // no task to stop.
        if (command instanceof IExecuteTask) {
            ((IExecuteTask) command).beginTask(task);
        }
    }

}
