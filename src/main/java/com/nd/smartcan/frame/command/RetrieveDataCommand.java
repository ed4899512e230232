/*
 * Runs a data retrieval synchronously: post sends it through CommandHandler, which sets listener,
 * parameters and force flag before calling execute, and execute passes them to the subclass's
 * retrieveData. Because needTask is false and getExecutor is null, no background task is ever
 * created for it.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.commons.util.logger.Logger;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * 获得初次数据的指令
 *
 * @param <L>
 */
public abstract class RetrieveDataCommand<L> implements Command<Void> {

    protected L mListener;
    protected Map<String, Object> mParam;
    protected boolean mForceRetrieve = false;

    public void setDataRetrieveListener(L listener) {
        mListener = listener;
    }

    public void setForceRetrieve(boolean forceRetrieve) {
        mForceRetrieve = forceRetrieve;
    }

    public void setParam(final Map<String, Object> param) {
        mParam = param;
    }

    @Override
    public final Void execute() {
        // A null listener is logged as an error but retrieveData is still called with it, so the
        // subclass must handle null.
        if (null == mListener) {
            Logger.e(getClass(), "Retrieve listener is null");
        }
        retrieveData(mListener, mParam, mForceRetrieve);
        // Always null, since the command's type is Void and results reach the caller through the
        // listener.
        return null;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public boolean needTask() {
        return false;
    }

    public void nextPage(L l) {
        // Default only logs; subclasses that support paging override it.
        Logger.e(getClass(), "no implement for nextPage, please check!");
    }

    public abstract void retrieveData(L l, Map<String, Object> param, boolean forceRetrieve);

    /**
     * 发起数据请求调用
     *
     * @param listener
     * @param param
     * @param forceRetrieve
     */
    public void post(L listener, Map<String, Object> param, boolean forceRetrieve) {
        CommandHandler.postCommand(this, listener, param, forceRetrieve);
    }

    @Override
    public void cancel() {
        // Cancelling is not supported; the call only logs a warning and the retrieval continues.
        Logger.w("Command", "unsupported operation!!");
    }

}
