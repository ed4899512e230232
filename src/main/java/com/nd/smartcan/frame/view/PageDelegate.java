package com.nd.smartcan.frame.view;

import com.nd.android.commons.bus.EventBus;
import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.CommandHandler;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.Map;

/**
 * PageDelegate 
 */
public final class PageDelegate {
	// 目标对象
    private Object mTarget;

    /**
     * Constructor
     * @param target
     *     目标对象
     */
    public PageDelegate(Object target) {
        // The target is the object registered with the EventBus. Its annotated receiver methods
        // get events only between onStart and onStop.
        mTarget = target;
    }
    
    /**
     * 通知监听器页面已绑定
     */
    public void onStart() {
         EventBus.registerAnnotatedReceiver(mTarget);
    }
    
    /**
     * 通知监听器页面已解绑
     */
    public void onStop() {
        EventBus.unregisterAnnotatedReceiver(mTarget);
    }
    
    
    /**
     * 下达命令
     * @param command
     *     要处理的命令
     * @param callback
     *     回调  
     */
    public <T> void postCommand(Command<T> command, CommandCallback<T> callback) {
        // Both overloads only forward to CommandHandler. The delegate keeps no reference to the
        // commands posted through it.
        CommandHandler.postCommand(command, callback);
    }
    
    /**
     * @param command
     *            the command
     * @param requestParam
     *            the request param
     * @param outHeads
     *            the heads while call with httpRequest
     * @param isCache
     *            the need cache
     */
    public <T> void postCommand(RetrieveDataCommand<T> command,
                                T requestParam,
                                Map<String, Object> outHeads,
                                boolean isCache) {
        CommandHandler.postCommand(command, requestParam, outHeads, isCache);
    }
   
}
