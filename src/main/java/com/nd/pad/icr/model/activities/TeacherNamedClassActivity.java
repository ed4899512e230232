/*
 * Restores the roll-call state after a server state sync and never starts from any other trigger.
 * canStart accepts only STATE_SYNC_CREATE triggers, and only while the class state can finish
 * login or is already waiting for teaching. requestSync then finishes login and locks the screen
 * unless the class is already waiting for teaching. It ends the activity right away and reports
 * success in every case.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.screen.ScreenLockController;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 教师点名活动
 */
@ActivityDefinition(activityType = ActType.TEACHER_NAMEDCLASS)
public class TeacherNamedClassActivity extends BaseActivity implements SyncCallback {
    private static final LogTag[] LOG_TAGS = {LogTag.CLASS_ACTIVITY, LogTag.NAMED_CLASS};

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        if (triggerCondition.getType() == TriggerType.STATE_SYNC_CREATE) {
            ClassState curClassState = activityManager.getCurrentState();
            // Both conditions matter: canFinishLogin covers states that can still move on, and
            // WAITING_FOR_TEACHING is accepted so the sync is not rejected when the class is
            // already there.
            if (curClassState.canFinishLogin() || curClassState == ClassState.WAITING_FOR_TEACHING) {
                return true;
            } else {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "课堂状态机不允许跳转到「等待老师讲解」，点名状态恢复不做处理");
            }
        } else {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "不是来自服务端状态恢复，不作处理");
        }
        return false;
    }


    @Override
    public SyncStateResult requestSync(ActivityInfo actInfo, String message) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "点名状态恢复");
        ClassState curClassState = activityManager.getCurrentState();
        // WAITING_FOR_TEACHING is the state this restore aims at, per the log text, so the login
        // transition and screen lock are skipped there.
        if (curClassState != ClassState.WAITING_FOR_TEACHING) {
            curClassState.finishLogin();
            ScreenLockController.lockScreen(true);
            IcrLog.logTaggedDebugFile(LOG_TAGS, "锁屏");
        } else {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "当前状态为“等待老师讲解”，无需进行恢复");
        }
        // The activity exists only to apply the restore, so it finishes right after either branch.
        finish();
        return SyncStateResult.SUCCESS;
    }

    @Override
    public void release() {
    }

    @Override
    protected boolean canEnd(TriggerCondition triggerCondition) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "点名活动结束 ");
        return super.canEnd(triggerCondition);
    }
}
