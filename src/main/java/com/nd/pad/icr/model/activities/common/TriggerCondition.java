/*
 * Describes why an activity is being started: a TriggerType fixed at construction plus optional
 * details, namely the triggering activity and its type, a network message or a local message.
 * ActivityTransitionRules passes one to start() with the finished source or the activity waiting
 * for its parent.
 */
package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.NetworkMessage;

public class TriggerCondition {
    private TriggerType type;
    private BaseActivity triggerActivity;
    private ActType triggerActivityType;
    private NetworkMessage triggerNetworkMessage;
    private Message triggerMessage;

    public TriggerCondition(TriggerType type) {
        this.type = type;
    }

    public TriggerType getType() {
        return type;
    }

    public BaseActivity getTriggerActivity() {
        return triggerActivity;
    }

    /**
     * Also copies the activity's type, overwriting any type set earlier; a null activity clears
     * the reference but keeps the previous type. To record a different type, call
     * setTriggerActivityType after this.
     */
    public void setTriggerActivity(BaseActivity triggerActivity) {
        this.triggerActivity = triggerActivity;
        if (this.triggerActivity != null) {
            setTriggerActivityType(triggerActivity.getActivityType());
        }
    }

    public NetworkMessage getTriggerNetworkMessage() {
        return triggerNetworkMessage;
    }

    public void setTriggerNetworkMessage(NetworkMessage triggerNetworkMessage) {
        this.triggerNetworkMessage = triggerNetworkMessage;
    }

    public Message getTriggerMessage() {
        return triggerMessage;
    }

    public void setTriggerMessage(Message triggerMessage) {
        this.triggerMessage = triggerMessage;
    }

    public ActType getTriggerActivityType() {
        return triggerActivityType;
    }

    public void setTriggerActivityType(ActType triggerActivityType) {
        this.triggerActivityType = triggerActivityType;
    }

    @Override
    public String toString() {
        // Prints only the type, not the trigger activity or messages.
        return "【触发条件" + "{" + "type=" + type + '}' + '】';
    }
}
