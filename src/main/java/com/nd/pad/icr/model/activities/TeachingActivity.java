/*
 * Runs the teaching phase of a class: it moves the class state into teaching, saves it locally and
 * locks the screen. canStart covers creation from a trigger, requestSync covers entry from a
 * synced state record, and onIdle re-locks the screen when a state restore asks active activities
 * to report. canStart also builds the network listener that queryNetwork hands out, so before
 * canStart runs, queryNetwork returns null.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.screen.ScreenLockController;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 讲解活动
 *
 */
@ActivityDefinition(activityType = ActType.TEACHING)
public final class TeachingActivity extends BaseActivity implements SyncCallback {

    private static final LogTag[] LOG_TAGS = new LogTag[] {
            LogTag.CLASS_ACTIVITY,
            LogTag.TEACHING
    };

    /**
     * Created on each canStart call, whatever that call returns, and returned by queryNetwork for
     * every message id.
     */
    private CommandReceiveListener listener;

    @Override
    public SyncStateResult requestSync(ActivityInfo activityInfo, String logId) {
        SyncStateResult result;

        IcrLog.logTaggedDebugFile(LOG_TAGS, "TeachingAct syncState");

        // Entry is refused only when the state cannot start teaching and is not already
        // WAITING_FOR_TEACHING.
        boolean allowedToStartTeach = activityManager.getCurrentState().canStartTeach();
        ClassState state = activityManager.getCurrentState();
        if (!allowedToStartTeach && !state.equals(ClassState.WAITING_FOR_TEACHING)) {
            IcrLog.logTaggedError(LOG_TAGS, "状态机前置条件不符，不允许进入讲解状态。当前课堂状态："
                    + activityManager.getCurrentState());
            return SyncStateResult.FAIL;
        }

        // Runs whenever the check above passes, WAITING_FOR_TEACHING included. Its result is not
        // checked here, unlike in canStart.
        activityManager.getCurrentState().startTeach();
        activityManager.saveLocalState();

        ScreenLockController.lockScreen(true);

        result = SyncStateResult.SUCCESS;

        return result;
    }

    @Override
    public void release() {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "onLostState 结束活动");
        finish();
    }

    /**
     * Called for each active activity during a state restore; it only re-locks the screen and
     * leaves the class state as it is.
     */
    @Override
    public void onIdle() {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "informState");
        ScreenLockController.lockScreen(true);
    }

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        boolean result;

        IcrLog.logTaggedDebugFile(LOG_TAGS, "TeachingAct onBeforeStart");

        // On a later command it only logs in DISCONNECT or RESTORING. Otherwise it cancels any
        // pending class state sync by dispatching ClassStateSyncCancel and then locks the screen.
        listener = new CommandReceiveListener() {
            @Override
            public void onCommandReceived(long messageId, NetworkMessage networkMessage) {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "TeachingAct onBeforeStart- onMessageReceived");

                final ClassState state = activityManager.getCurrentState();
                if (state == ClassState.DISCONNECT) {
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "未连接状态下禁止进入");
                } else if (state == ClassState.RESTORING) {
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "处于“状态恢复”状态时 禁止进入");
                } else {
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "取消状态恢复（如果有的话）");
                    Message originMsg = MessageFactory.create("ClassStateSyncCancel");
                    activityManager.dispatchMessage(originMsg);
                    ScreenLockController.lockScreen(true);
                }
            }
        };

        // 检查状态
        ClassState state = activityManager.getCurrentState();
        // In DISCONNECT and RESTORING, only a STATE_SYNC_CREATE trigger gets past these two
        // checks. In other states any trigger type reaches startTeach, which WAITING_FOR_TEACHING,
        // already the teaching state, skips as requestSync does.
        if (state == ClassState.DISCONNECT && triggerCondition.getType() != TriggerType.STATE_SYNC_CREATE) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "未连接状态下只有服务端状态恢复允许进入，否则禁止");
            result = false;
        } else if (state == ClassState.RESTORING && triggerCondition.getType() != TriggerType.STATE_SYNC_CREATE) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "处于“状态恢复”状态时 不处理来自非状态恢复 创建活动的消息");
            result = false;
        } else if (state != ClassState.WAITING_FOR_TEACHING && !activityManager.getCurrentState().startTeach()) {
            IcrLog.logTaggedError(LOG_TAGS, "状态机前置条件不符，不允许进入讲解状态。当前课堂状态："
                    + activityManager.getCurrentState());
            result = false;
        } else {
            // Reached only after startTeach succeeded or the state was already
            // WAITING_FOR_TEACHING, so only an accepted start is saved.
            activityManager.saveLocalState();
            result = true;
        }

        return result;
    }

    @Override
    public CommandReceiveListener queryNetwork(long id) {
        return listener;
    }

}
