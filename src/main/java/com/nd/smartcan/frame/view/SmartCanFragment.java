package com.nd.smartcan.frame.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.Map;

/**
 * SmartCanFragment
 */
public abstract class SmartCanFragment extends Fragment {

    /**
     * 获取展示页面的 InflateView
     */
    protected LayoutInflater mInflater;

    /**
     * PageDelegate 处理页面事件与命令相关的事件
     */
    private PageDelegate mPageDelegate = new PageDelegate(this);
    
    /**
     * 返回Fragment 展示控件
     */
    protected View mRoot;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // With a null parent, the layout params declared on the layout root are dropped, and the
        // container decides the size.
        mRoot = inflater.inflate(getViewLayout(), null);
        return mRoot;
    }
    
    /**
     * 获取Fragment 展示布局id
     * @return
     *     展示布局 R.layout.xx
     */
    protected abstract int getViewLayout();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // afterCreate runs only after onCreateView has set mRoot and the host activity's onCreate
        // has finished.
        afterCreate(mRoot, savedInstanceState);
    }
    
    /**
     * 在 onActivityCreated 中调用
     * @param root   root
     * @param savedInstanceState            savedInstanceState
     */
    protected abstract void afterCreate(View root, Bundle savedInstanceState);
    
    /**
     * 通过id获取Fragment上的控件
     * @param viewId      viewId
     * @return               view object
     */
    protected <T> T findById(int viewId) {
        // Returns null before onCreateView has run, instead of throwing. As in findView, the cast
        // is unchecked.
        return (T) (mRoot == null ? null : mRoot.findViewById(viewId));
    }
    
    /**
     * 下达命令
     * @param command
     *            the command
     * @param callback
     *            the callback to notify result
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
    public void onStart() {
        super.onStart();
        // Registering on every onStart and unregistering on every onStop keeps events flowing only
        // while the fragment is started.
        mPageDelegate.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        mPageDelegate.onStop();
    }
}
