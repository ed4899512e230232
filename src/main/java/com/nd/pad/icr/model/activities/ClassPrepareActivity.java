/*
 * Runs the class-preparation activity, which always agrees to start and then waits for a network
 * command. The first command of any type ends preparation: it disables further preparation, sets
 * exit code -2 unless the classroom state is DISCONNECT, and finishes the activity.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.state.ClassState;

/**
 * 课堂准备Activity
 * 
 */
@ActivityDefinition(activityType = ActType.CLASS_PREPARE)
public class ClassPrepareActivity extends BaseActivity {

    private CommandReceiveListener messageListener;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canStart(TriggerCondition condition) {

        // 注册网络监听
        messageListener = new CommandReceiveListener() {
            @Override
            public void onCommandReceived(long type, NetworkMessage message) {
                // The command's type and content are ignored; receiving one is enough to end
                // preparation.
                finishPrepare();
            }
        };

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandReceiveListener queryNetwork(long type) {
        return messageListener;
    }

    /**
     * 结束课前准备
     */
    private void finishPrepare() {
        // 禁止课前准备
        ClassRoomController.disableActivity(ActType.CLASS_PREPARE);

        // 修改当前Activity的"退出码"
        // 课堂未处于断开状态时，退出码置为-2
        if (ClassRoomController.getCurrentState() != ClassState.DISCONNECT) {
            // When the state is DISCONNECT the exit code is left unchanged, so -2 marks a
            // preparation that ended while the class was not disconnected.
            setExitCode(-2);
        }
        // 结束环节
        finish();
    }
}
