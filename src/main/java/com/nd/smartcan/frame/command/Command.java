package com.nd.smartcan.frame.command;

import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * 异步任务队列命令接口
 *
 * @param <T>
 */
public interface Command<T> {

    /**
     * 执行命令操作
     *
     * @return
     */
    T execute() throws JSONException;

    /**
     * 取消操作
     */
    void cancel();

    /**
     * 判断是否需要任务线程执行
     *
     * @return
     */
    boolean needTask();

    /**
     * 获得异步命令所需要工作的executor
     *
     * @return
     */
    Executor getExecutor();

}
