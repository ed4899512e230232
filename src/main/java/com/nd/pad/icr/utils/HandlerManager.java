/*
 * Holds one eagerly created singleton that lazily starts two HandlerThreads and exposes a Handler
 * on each. Every getter is synchronized and calls initHandlers first, so callers never get a null
 * handler.
 */
package com.nd.pad.icr.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 异步任务Handler工具类
 *
 */
public class HandlerManager {
    /**
     * instance
     */
    private static HandlerManager instance = new HandlerManager();
    private Handler messageHandler;
    private Handler uiHandler;

    /**
     * 构造函数
     */
    private HandlerManager() {

    }

    /**
     * getInstance
     *
     * @return
     */
    public static HandlerManager getInstance() {
        return instance;
    }

    public synchronized void initHandlers() {
        // Both handlers are rebuilt if either is null. They are always assigned together, so after
        // the first call this block is skipped.
        if (messageHandler == null || uiHandler == null) {
            // 初始化消息队列
            HandlerThread thread = new HandlerThread("message-handler-thread");
            thread.start();
            messageHandler = new Handler(thread.getLooper());

            HandlerThread thread2 = new HandlerThread("ui-handler-thread");
            thread2.start();
            // uiHandler posts to its own background thread, not to the main looper.
            uiHandler = new Handler(thread2.getLooper());
        }
    }

    public synchronized Handler getHandler() {
        initHandlers();
        return messageHandler;
    }

    public synchronized Handler getUIHandler() {
        initHandlers();
        return uiHandler;
    }

}
