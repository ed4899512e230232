/*
 * Handles a kick-off pushed by the network. The listener returned from queryNetwork reacts to any
 * received command by posting a KickOff message with a hint text to the UI. When the KickOff
 * command comes back, it clears the stored password, stops every other activity, signs off the
 * current state and finishes with exit code 3.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.login.LoginMessage;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

/**
 * 踢下线活动
 */
@ActivityDefinition(activityType = ActType.KICK_OFF)
public class KickOffActivity extends BaseActivity {

    private static final LogTag[] logTags5 = new LogTag[] { LogTag.CLASS_ACTIVITY, LogTag.KICK_OFF };

    private CommandReceiveListener kickOffListener;

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        // The listener ignores the session id and the message content, so any command routed here
        // counts as a kick-off.
        kickOffListener = new CommandReceiveListener() {

            @Override
            public void onCommandReceived(long sessionId, NetworkMessage networkMessage) {
                notifyLoginRequired();
            }
        };
        return true;
    }

    /**
     * 接收网络踢下线处理
     */
    @Override
    public CommandReceiveListener queryNetwork(long sessionId) {
        // The same listener is returned for every session id, and it is null until canStart has
        // run.
        return kickOffListener;
    }

    /** 通知UI接收到踢下线消息 */
    private void notifyLoginRequired() {
        IcrLog.logTaggedDebugFile(logTags5, "接收踢下线广播，发往UI层处理等待回调");
        Message kickOffMessage = buildKickOffMessage();
        // The message goes out without waiting. The logout steps run later, in onShowLoginUI, when
        // a KickOff command arrives.
        activityManager.postMessage(kickOffMessage);
    }

    /**
     * UI层完成处理，清空密码并退出当前活动
     */
    @Command(name = "KickOff", enabled = false)
    public void onShowLoginUI(Message msg) {
        // The password is cleared first, and other activities are stopped before the state signs
        // off. This activity stays alive to call finish last.
        IcrLog.logTaggedDebugFile(logTags5, "UI层完成处理，清空密码和课堂活动置为未登录跳转登录活动");
        // 清空登录密码
        LoginPrefs.setPassword(null);
        // 停止当前活动
        activityManager.clearActivitiesExcept(this);
        // 清空登录会话
        activityManager.getCurrentState().signOff();
        setExitCode(3);
        finish();
    }

    /**
     * 构建踢下线消息，交由UI层处理
     */
    private Message buildKickOffMessage() {
        LoginMessage message = new LoginMessage();
        message.setMessage(AppApplication.getAppContext().getString(R.string.kick_off_hint));
        // The message is named KickOff, the same name as the command handled by onShowLoginUI.
        return MessageFactory.create("KickOff", message);
    }
}
