/*
 * Connects the data layer to the app and to network changes. init keeps the application context,
 * hands the Application to DataLayerManager, subscribes a NetWorkChangeListener to the
 * NetWorkMonitor singleton, and registers a NetworkChangerReceiver for connectivity-change
 * broadcasts. release only unregisters that receiver. When the monitor reports a connection, the
 * listener calls WorkerThread.appToForeground(); a disconnection is only logged. setMember
 * forwards the member implementation to MemberWrapper. All state is static, and each init call
 * adds one more listener to the monitor.
 */
package com.nd.smartcan.frame.util;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.IMember;
import com.nd.smartcan.datalayer.manager.DataLayerManager;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;

/**
 * DataLayerAdapter
 */
public final class DataLayerAdapter {

    // 用于注册网络变化监听的类
    private static NetworkChangerReceiver mNetworkChangerReceiver = new NetworkChangerReceiver();

    // 上下文
    private static Context mContext;

    // 网络状态变化监听器
    private static NetWorkChangeListener mNetWorkChangeListener;

    /**
     * Private Constructor
     */
    private DataLayerAdapter() {
        
    }

    /**
     * 平台初始化函数
     * @param app
     *     Application
     */
    public static void init(Application app) {
        mContext = app.getApplicationContext();
        DataLayerManager.setApp(app);
        
        mNetWorkChangeListener = new NetWorkChangeListener();
        NetWorkMonitor.instance().registerNetWorkStatusChangeInform(mNetWorkChangeListener);
        
        IntentFilter infoter = new IntentFilter();
        infoter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registering on the application context keeps the receiver alive until release,
        // independent of any activity.
        mContext.registerReceiver(mNetworkChangerReceiver, infoter);
    }

    /**
     * 平台反初始化操作
     */
    public static void release() {
        // Before init, mContext is null, so calling release first does nothing.
        if (mContext != null && mNetworkChangerReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangerReceiver);
        }
    }

    /**
     * 设置会员信息， DataLayer 依赖于会员信息来处理登入登出过程中的特殊处理
     * @param member
     *     会员信息
     */
    public static void setMember(IMember member) {
        MemberWrapper.instance().setImplement(member);
    }

    /**
     * 网路变化监听器
     */
    public static final class NetWorkChangeListener implements NetWorkMonitor.INetWorkStatusChangeListener {

        /**
         * 网路变更回调时间
         * @param isConnected
         *     是否已连接网络
         */
        @Override
        public void onNetWorkChange(boolean isConnected) {
            Logger.i(DataLayerAdapter.class, "network status chenaged.");
            
            // Only a reconnection triggers work; a disconnection just logs.
            if (isConnected) {
                Logger.i(DataLayerAdapter.class, "network connected.");
                // 通知DataLayer 重新发送之前失败的请求
                WorkerThread.appToForeground();
            } else {
                Logger.i(DataLayerAdapter.class, "network disconnected.");
            }
        }
    }
}
