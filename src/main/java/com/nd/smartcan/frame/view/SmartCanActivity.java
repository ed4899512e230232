package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.Map;

/**
 * SmartCanActivity
 */
public abstract class SmartCanActivity extends FragmentActivity {

    // PageDelegate
    private PageDelegate mPageDelegate = new PageDelegate(this);
    
    /**
     * onCreate is final so every subclass sets up through onBaseCreate and then afterCreate.
     * Receivers are registered before both run, so events can arrive during setup. An activity
     * finished during setup gets no onStop, so it is unregistered here.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageDelegate.onStart();
        onBaseCreate(savedInstanceState);
        
        afterCreate(savedInstanceState);
        if (isFinishing()) {
            mPageDelegate.onStop();
        }
    }

    /**
     * onCreate covers the first start and onRestart covers every later one, so each onStop is
     * paired with one registration.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mPageDelegate.onStart();
    }
    
    /**
     * 在 <code>super.onCreate()</code> 之后、<code>afterCreate()</code> 之前触发的事件
     * @param savedInstanceState
     *     状态
     */
    protected abstract void onBaseCreate(Bundle savedInstanceState);
    
    /**
     * <code>super.onCreate()</code> 后调用的事件
     * @param savedInstanceState
     *     状态
     */
    protected abstract void afterCreate(Bundle savedInstanceState);
    
    /**
     * 通过 id 查找控件
     * @param id
     *     R.id. ...
     * @return
     *     id 对应的控件
     */
    protected <T> T findView(int id) {
        // The cast is unchecked. A wrong T fails with ClassCastException where the caller assigns
        // the result, not here.
        return (T)findViewById(id);
    }
    
    /**
     * 下达命令
     * @param command
     *     要处理的命令
     * @param callback
     *     回调  
     */
    public <T> void postCommand(Command<T> command, CommandCallback<T> callback) {
        mPageDelegate.postCommand(command, callback);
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
        mPageDelegate.postCommand(command, requestParam, outHeads, isCache);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPageDelegate.onStop();
    }
    
}
