/*
 * Receives commands from the network layer and hands each to the running activities it concerns.
 * The message's activity-type code becomes an ActType, the ActMessageDispatcher given at
 * construction picks the matching activities, and each activity supplies its own
 * CommandReceiveListener for the product id.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActMessageDispatcher;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.List;

public class ActivityMessageDispatcher implements CommandReceiveListener {
    private static final LogTag[]       logTags     = { LogTag.CLASS_ACTIVITY, LogTag.ACT_MSG_DISPATCH };

    private ActMessageDispatcher        dispatcher;

    public ActivityMessageDispatcher(ActMessageDispatcher activityManager) {
        dispatcher = activityManager;
    }

    public void clear() {
    }

    @Override
    public void onCommandReceived(long netProductId, NetworkMessage networkMessage) {
        if (networkMessage == null) {
            IcrLog.logTaggedDebugFile(logTags, "收到的网络层消息为空");
            return;
        }

        ActType type = ActType.getActTypeByCode(networkMessage.getActivityType());

        // A null or empty result is only logged; the command is not kept for later.
        List<BaseActivity> activities = dispatcher.findActivitiesFor(networkMessage, type, true);
        if (activities == null || activities.isEmpty()) {
            IcrLog.logTaggedDebugFile(logTags, "当前没有激活的活动" + type + "来处理消息");
        } else {
            for (BaseActivity activity : activities) {
                CommandReceiveListener activityListener = activity.queryNetwork(netProductId);
                // A null listener is logged and the loop moves on, so the other matched activities
                // still get the command.
                if (activityListener != null) {
                    activityListener.onCommandReceived(netProductId, networkMessage);
                } else {
                    IcrLog.logTaggedError(logTags, "当前激活的活动" + type + "返回的命令监听器为空，无法处理自组网发来的命令");
                }
            }
        }
    }
}
