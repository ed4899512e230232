/*
 * Describes one activity by an int type, an id and a data string, and can turn itself into a
 * NetworkMessage record.
 */
package com.nd.pad.icr.model.state;

import com.nd.pad.icr.message.NetworkMessage;

public class ActivityInfo {
    private int activityType;

    private String activityId;

    private String data;

    public int getActivityType() {
        return activityType;
    }

    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Builds a new NetworkMessage on each call, copying the type and id and handing the data
     * string to setProperties. Fields that are still null are passed to the setters as they are.
     */
    public NetworkMessage toActivityRecord() {
        NetworkMessage networkMessage = new NetworkMessage();
        networkMessage.setActivityType(this.getActivityType());
        networkMessage.setActivityId(this.getActivityId());
        networkMessage.setProperties(this.getData());
        return networkMessage;
    }
}
