/*
 * Pairs a class session id with a list of ActivityInfo entries. Both start as null, and
 * setActivities keeps the given list reference, so later changes to that list show through
 * getActivities.
 */
package com.nd.pad.icr.model.state;

import java.util.List;

public class ClassStateSyncInfo {

    private String classSessionId;

    private List<ActivityInfo> activities;

    public String getClassSessionId() {
        return classSessionId;
    }

    public void setClassSessionId(String classSessionId) {
        this.classSessionId = classSessionId;
    }

    public List<ActivityInfo> getActivities() {
        return activities;
    }

    public void setActivities(List<ActivityInfo> activities) {
        this.activities = activities;
    }
}
