/*
 * Handles a StateRestore command from the UI by asking every other active activity to re-announce
 * its state through onIdle. When none could, it tells the UI instead.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 状态恢复活动
 *
 */
@ActivityDefinition(activityType = ActType.STATE_RESTORE)
public class StateRestoreActivity extends BaseActivity {

    private static final LogTag[] LOG_TAGS = new LogTag[] {
            LogTag.CLASS_ACTIVITY,
            LogTag.UI_STATE_RESTORE
    };

    @Command(name = "StateRestore")
    public void onRestore(Message restoreMsg) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "UI层请求状态恢复");

        // Set only when at least one other active activity was notified. It stays false when the
        // list holds only this activity or inactive ones.
        boolean hasAliveActivities = false;

        // 通知所有的活动
        for (BaseActivity activity : activityManager.getSafeCurrentActivities()) {
            // Skips this activity, which is the one handling the request.
            if (activity == this) {
                continue;
            }
            if (activity.isActive()) {
                IcrLog.logTaggedDebugFile(LOG_TAGS, activity.getActivityType() + "活动（活动ID=" + activity.getActivityId()+ "）通知状态");
                activity.onIdle();
                hasAliveActivities = true;
            }
        }

        if (!hasAliveActivities) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "当前没有任何激活的活动，无法进行状态恢复，通知UI层");
            // Sent only in the no-active case, for example when the activity list is empty.
            Message message = MessageFactory.create("StateRestoreNoAliveActivities");
            activityManager.deliverToUi(message);
        }
    }
}
