/*
 * Runs a user logout. It sends a logout request to the server and starts a 6-second timer.
 * Whichever comes first, a successful send or the timer, runs onUserConfirmExit once, guarded by
 * the logoutDone flag. onUserConfirmExit handles the class session according to the current class
 * state, then posts CloseUI and finishes the activity. Failed sends are retried every second until
 * one succeeds or the timer has already run the exit.
 */
package com.nd.pad.icr.model.activities;

import android.os.Handler;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.classend.ClassEndResetState;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.service.update.ApkUpdateUtils;

/**
 * 登出活动
 */
@ActivityDefinition(activityType = ActType.LOG_OUT)
public class LogoutActivity extends BaseActivity {

    private static final LogTag[] logTags6 = new LogTag[] { LogTag.CLASS_ACTIVITY, LogTag.LOG_OUT };

    /**
     * The handler comes from HandlerManager and runs the timeout runnable.
     */
    private Handler handler = HandlerManager.getInstance().getHandler();

    /**
     * Decides which path performs the exit: the send callback or the timeout. Once it is true, the
     * other path only logs.
     */
    private boolean logoutDone = false;

    /**
     * 用户执行登出操作处理 监听
     */
    @Command(name = "Logout")
    public void onLogout(Message msg) {
        IcrLog.logTaggedDebugFile(logTags6, "onLogout");
        scheduleLogout();
    }

    /**
     * 发布发送登出消息 启动登出定时操作
     */
    private void scheduleLogout() {
        sendLogoutMessage();
        // The timer starts after the first send, so the exit runs within about 6 seconds even if
        // every send fails.
        handler.postDelayed(timeoutRunnable, 6000L);
    }

    /** 定义超时runnable 用于6s内登出消息未返回时执行退出 */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {
            IcrLog.logTaggedDebugFile(logTags6, Thread.currentThread().getName() + " 超时时间到达");
            if (!logoutDone) {
                logoutDone = true;
                onUserConfirmExit(null);
                IcrLog.logTaggedDebugFile(logTags6, "TimeOutRunnable 执行退出");
            }else {
                IcrLog.logTaggedDebugFile(logTags6, "TimeOutRunnable 退出已经被执行");
            }
        };
    };

    private void sendLogoutMessage() {
        IcrLog.logTaggedDebugFile(logTags6, Thread.currentThread().getName() + " sendLogoutMsg");
        NetworkMessage networkMessage = new NetworkMessage();
        networkMessage.setActivityType(getActivityType().getCode());
        networkMessage.setActivityId("");
        networkMessage.setProperties("");
        // Each retry sends a new request with a new LogoutSendCallback, and all of them check the
        // same logoutDone flag.
        activityManager.getNetworkBridge().sendRequest(networkMessage, new LogoutSendCallback());
    }

    private class LogoutSendCallback implements ChannelStateListener{

        @Override
        public void onStateChanged(boolean isSuccess) {
            if (!logoutDone) {
                if (isSuccess) {
                    IcrLog.logTaggedDebugFile(logTags6, "Logout msg send Success!");
                    logoutDone = true;
                    onUserConfirmExit(null);
                    IcrLog.logTaggedDebugFile(logTags6, "onSendComplete 执行退出");
                } else {
                    IcrLog.logTaggedDebugFile(logTags6, "Logout msg send Failure!");
                    // The 1-second sleep blocks whichever thread delivers the callback before
                    // resending. The loop ends once a send succeeds or the timeout has set
                    // logoutDone.
                    try {
                        Thread.sleep(1000);
                        sendLogoutMessage();
                    } catch (InterruptedException e) {
                        IcrLog.logTaggedError(logTags6, "重发消息休眠失败,消息不在重发", e);
                    }
                }
            } else {
                IcrLog.logTaggedDebugFile(logTags6, "onSendComplete 退出已经被执行");
            }
        }

        @Override
        public void onReady() {
            // Do Nothing
        }
        
    }

    /**
     * 接收用户确认退出消息 处理课堂会话 停止活动 通知UI关闭
     */
    @Command(name = "ConfirmExit")
    public void onUserConfirmExit(Message msg) {
        // When called from the timer or the send callback, msg is null. It is not read here.
        SessionManager sessionManager = SessionManager.getInstance();
        SessionContext sessionContext = sessionManager.getSessionContext();

        ClassEndResetState classEndResetState = new ClassEndResetState();

        // Without lesson info or a class session id, session handling is skipped, but CloseUI is
        // still posted and the activity still finishes.
        if (sessionContext.getLessonInfo() == null
            || sessionContext.getLessonInfo().getClassSessionId() == null) {
            IcrLog.logTaggedDebugFile(logTags6, "来自用户行为，不存在课堂会话信息");
        } else {
            ApkUpdateUtils.sendUpdateBroadcast(AppApplication.getAppContext(), false);

            String classSessionId = sessionContext.getLessonInfo().getClassSessionId();
            // When already signed off, the session is added to both the expired and the active
            // lists. The state is not signed off again and no other activity is stopped.
            if (activityManager.getCurrentState() == ClassState.SIGN_OFF) {
                sessionManager.addExpiredSession(classSessionId);
                sessionManager.addActiveSession(classSessionId);
            } else {
                // When disconnected, the session context is reset and the CloseUI payload is
                // flagged for a reset. In other states the session is marked active and the exit
                // code is set to 2.
                if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
                    // 离线状态下重置课堂会话数据
                    classEndResetState.setNeedToReset(true);
                    sessionContext.reset();
                }else {
                    sessionManager.addActiveSession(classSessionId);
                    setExitCode(2);
                }
                // 注销课堂会话
                activityManager.getCurrentState().signOff();
                // 停止当前活动
                activityManager.clearActivitiesExcept(this);
            }
        }

        // 通知UI关闭界面
        Message closeMessage = MessageFactory.create("CloseUI", classEndResetState);
        // The payload's needToReset flag is set only in the DISCONNECT branch above.
        activityManager.postMessage(closeMessage);
        // 结束当前活动
        finish();
    }

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        // Always starts. The logout runs only when the Logout or ConfirmExit command arrives.
        return true;
    }

}
