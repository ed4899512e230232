/*
 * Forwards VR resource status to the remote side: a VRResStatusSync message posted inside the app
 * is parsed into VRResInfo and sent as JSON through the network bridge. A successful send ends the
 * activity; a failed one is sent again while the class is not disconnected.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.vr.VRResInfo;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.log.LogTag;

@ActivityDefinition(activityType = ActType.VR_RES_STATE_SYNC)
public final class VRResStateSyncActivity extends BaseActivity {

    private static final LogTag logTags9[] = {LogTag.CLASS_ACTIVITY, LogTag.VR_RES_STATE_SYNC};

    /**
     * Holds the most recently received status; each new message overwrites it.
     */
    private VRResInfo resInfo;

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        return true;
    }

    @Command(name = "VRResStatusSync")
    public void sendVRResInfo(Message message) {
        IcrLog.logTaggedDebugFile(logTags9, "发送VR资源信息给老师端");
        resInfo = MessageFactory.parse(message, VRResInfo.class);
        sendResInfo();
    }

    private void sendResInfo() {
        if (null == resInfo) {
            IcrLog.logTaggedDebugFile(logTags9, "ResInfo is null");
            return;
        }

        NetworkMessage msg = new NetworkMessage();
        String json = JsonUtils2.toJson(resInfo);
        msg.setProperties(json);
        msg.setActivityType(getActivityType().getCode());
        msg.setActivityId("");
        // The activity id is left empty; only the activity type and the JSON properties identify
        // the message.
        activityManager.getNetworkBridge().sendRequest(msg, new ChannelStateListener() {
            @Override
            public void onStateChanged(boolean isConnected) {
                if (isConnected) {
                    IcrLog.logTaggedDebugFile(logTags9, "发送成功");
                    finish();
                } else {
                    // retry until the class is disconnected
                    IcrLog.logTaggedDebugFile(logTags9, "发送失败");
                    // The retry reads the resInfo field again, so a newer status that arrived
                    // meanwhile is the one sent; there is no limit on the number of attempts.
                    if (activityManager.getCurrentState() != ClassState.DISCONNECT) {
                        sendResInfo();
                    }
                }
            }

            @Override
            public void onReady() {
            }
        });

    }
}
