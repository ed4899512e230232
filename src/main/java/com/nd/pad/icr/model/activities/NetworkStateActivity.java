/*
 * Turns network bridge callbacks into class messages and notification-bar notices. When the
 * activity starts it installs a listener on the network bridge. That listener records connectivity
 * in the session context and posts an "...Original" message plus a plain one for each change. The
 * "...Original" names match the @Command handlers in this class, which show the notification and,
 * on disconnect, move the class state machine into its disconnected state.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

/**
 * 网络广播状态活动，在此活动中收到网络状态变化后生成通知栏消息
 */
@ActivityDefinition(activityType = ActType.STUDENT_NETWORK_STATE)
public final class NetworkStateActivity extends BaseActivity {
    private static final LogTag[] LOG_TAGS = {LogTag.CLASS_ACTIVITY, LogTag.NETWORK_STATUS};
    private ConnectionChangeListener networkListener;

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        // A new listener is created on every start and replaces whatever listener the bridge held,
        // so only the latest instance receives callbacks; starting itself never fails.
        networkListener = new NetworkBridgeListener();
        activityManager.getNetworkBridge().setConnectionChangeListener(networkListener);
        return true;
    }

    @Command(name = "NetworkConnectedOriginal")
    public void onConnected(Message msg) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "onConnected original");
        String msgContent = AppApplication.getAppContext().getString(R.string.network_connected);
        // The boolean passed to the notification is true here and false in onDisconnected, which
        // is what separates the connected notice from the disconnected one.
        Notifications.showNetworkNotification(AppApplication.getAppContext(), msgContent, true);
        activityManager.dispatchMessage(MessageFactory.create("NetworkConnected"));
    }

    @Command(name = "NetworkDisconnectedOriginal")
    public void onDisconnected(Message msg) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "onDisconnected original");
        String msgContent = AppApplication.getAppContext().getString(R.string.network_disconnected);
        Notifications.showNetworkNotification(AppApplication.getAppContext(), msgContent, false);

        // Skipped when the class is already disconnected, so repeated disconnect callbacks neither
        // re-enable activity types nor call disconnect() again. Otherwise the class-begin and VR
        // resource activity types are enabled again before the state is switched, which the log
        // describes as re-registering the begin broadcast.
        if (activityManager.getCurrentState() != ClassState.DISCONNECT) {
            activityManager.enableActivityType(ActType.CLASS_BEGIN);
            activityManager.enableActivityType(ActType.VR_RES_MANAGE);
            IcrLog.logTaggedDebugFile(LOG_TAGS, "重新注册开始广播");
            if (activityManager.getCurrentState() != ClassState.DISCONNECT) {
                activityManager.getCurrentState().disconnect();
            }
        }

    }

    private class NetworkBridgeListener implements ConnectionChangeListener {
        @Override
        public void onMessage(String msg) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "onConnected:网络已经连接");
            SessionManager.getInstance().getSessionContext().setIsNetConnected(true);

            activityManager.postMessage(MessageFactory.create("NetworkConnectedOriginal"));
            activityManager.postMessage(MessageFactory.create("NetworkConnected"));
        }

        @Override
        public void onError(String errorMsg) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "onDisconnected:网络断开");
            SessionManager.getInstance().getSessionContext().setIsNetConnected(false);

            activityManager.postMessage(MessageFactory.create("NetworkDisconnectedOriginal"));
            activityManager.postMessage(MessageFactory.create("NetworkDisconnected"));
        }

        @Override
        public void onConnectionChanged(int status) {
            //网络状态变化
            if (SessionManager.getInstance().getSessionContext() != null) {
                SessionManager.getInstance().getSessionContext().setNetworkStatus(status);
            } else {
                IcrLog.logDebug("SessionContext is null!", true);
            }
        }
    }
}
