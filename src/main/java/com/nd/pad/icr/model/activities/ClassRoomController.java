/*
 * Static shortcuts that forward to the ClassActivityManager singleton. They let classroom
 * activities read the class state, message the UI, enable or disable activity types, activate an
 * activity and reach the persistence store without holding the manager. Each call fetches the
 * singleton anew, and the private constructor prevents instances.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.ClassActivityManager;
import com.nd.pad.icr.model.state.ClassState;

/**
 * 课堂控制：课堂活动使用的课堂活动管理器操作
 */
class ClassRoomController {

    private ClassRoomController() {
    }

    static ClassState getCurrentState() {
        return ClassActivityManager.getInstance().getCurrentState();
    }

    /**
     * 向界面发送消息
     */
    static void sendMessage(Message message) {
        ClassActivityManager.getInstance().deliverToUi(message);
    }

    /**
     * Enabling and disabling act on a whole activity type, not on one activity object.
     */
    static void enableActivity(ActType activityType) {
        ClassActivityManager.getInstance().enableActivityType(activityType);
    }

    static void disableActivity(ActType activityType) {
        ClassActivityManager.getInstance().disableActivityType(activityType);
    }

    /**
     * 登记并激活活动
     */
    static void startActivity(BaseActivity activity) {
        ClassActivityManager.getInstance().activateActivity(activity);
    }

    static PersistenceStore getPersistenceService() {
        return ClassActivityManager.getInstance().getPersistenceService();
    }
}
