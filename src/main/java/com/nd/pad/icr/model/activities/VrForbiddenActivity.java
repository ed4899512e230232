/*
 * Keeps the VR-forbidden notification in step with pushed VR control data. Data arrives either as
 * live network commands through the VrPushReceiver created in onCreate, or as a saved state record
 * passed to requestSync. Both paths feed the properties string to handlePushData, which shows the
 * forbidden notification when the op is forbidden and cancels it otherwise.
 */
package com.nd.pad.icr.model.activities;

import android.content.Context;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.launch.OperationMessage;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

/**
 * VR禁用活动
 * 
 */
@ActivityDefinition(activityType = ActType.VR_FORBIDDEN, isSingleton = true)
public class VrForbiddenActivity extends BaseActivity implements SyncCallback {

    private static final LogTag[] LOG_TAGS = new LogTag[] {
            LogTag.CLASS_ACTIVITY,
            LogTag.PLAY_VR
    };

    /**
     * Set in onCreate and returned by queryNetwork for every id, so it is null if queried before
     * onCreate.
     */
    private CommandReceiveListener listener;

    @Override
    public void onCreate() {
        logInfo("onInit");
        listener = new VrPushReceiver();
    }

    @Override
    public CommandReceiveListener queryNetwork(long id) {
        return listener;
    }

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        logInfo("onBeforeStart:" + triggerCondition.getType());
        // Accepts every trigger; state checks happen per message in VrPushReceiver instead.
        return true;
    }

    @Override
    public SyncStateResult requestSync(ActivityInfo activityInfo, String logicId) {
        logInfo("onSyncState");

        SyncStateResult result;

        // A null record means the stored activity info could not be converted, which fails the
        // sync without touching the notification.
        NetworkMessage record = activityInfo.toActivityRecord();
        if (record == null) {
            logError("onSyncState 解析异常");
            result = SyncStateResult.FAIL;
        } else {
            handlePushData(record.getProperties());
            result = SyncStateResult.SUCCESS;
        }

        return result;
    }

    @Override
    public void release() {
        logInfo("onLostState");
        finish();
    }

    private class VrPushReceiver implements CommandReceiveListener {

        @Override
        public void onCommandReceived(long messageId, NetworkMessage msg) {
            logInfo("接收到VR推送数据:" + messageId + "; " + msg);
            // Live pushes are ignored while disconnected or restoring, leaving the notification as
            // it was.
            if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
                logInfo("未连接状态不做处理");
            } else if (activityManager.getCurrentState() == ClassState.RESTORING) {
                logInfo("状态恢复中不做处理");
            } else {
                handlePushData(msg.getProperties());
            }
        }
    }

    private void handlePushData(String pushStateInfoMsg) {
        if (StringUtils2.isNotBlank(pushStateInfoMsg)) {
            Context context = AppApplication.getAppContext();
            // A null result from fromJson falls to the else branch, so it cancels the notification
            // just like any op other than forbidden, for example {"op":"allow"}.
            OperationMessage vrForbiddenMsg = JsonUtils2.fromJson(pushStateInfoMsg, OperationMessage.class);
            if (vrForbiddenMsg != null && TextUtils.equals(vrForbiddenMsg.getOp(), "forbidden")) {
                Notifications.showForbiddenNotification(
                        context,
                        context.getString(R.string.forbidden_vr_receive_res));
            } else {
                // 取消VR禁用通知
                Notifications.cancelNotification(context, 1536);
            }
        } else {
            // Blank properties leave the notification unchanged and only log an error.
            logError("数据为空！");
        }
    }

    /**
     * Both log helpers attach the class-activity and VR play tags.
     */
    private void logInfo(String message) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, message);
    }

    private void logError(String message) {
        IcrLog.logTaggedError(LOG_TAGS, message);
    }
}
