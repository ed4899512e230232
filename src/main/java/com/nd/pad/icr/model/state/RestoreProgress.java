/*
 * Records the outcome of restoring one activity: a sync id, the activity id and a boolean result,
 * set either through the constructor or through the setters.
 */
package com.nd.pad.icr.model.state;

/**
 * <p>
 * <定义活动恢复进度>
 * </p>
 */
public class RestoreProgress {

    private String syncId;

    private String activityId;

    // 表示状态恢复结果
    private boolean result;

    public RestoreProgress() {

    }

    /**
     * Fills all three fields at once, whereas the no-argument constructor leaves both ids null and
     * the result false.
     */
    public RestoreProgress(String syncId, String activityId, boolean result) {
        this.syncId = syncId;
        this.activityId = activityId;
        this.result = result;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getActivityId() {
        return activityId;
    }

    public boolean getResult() {
        return result;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Produces, for example, 状态恢复进度{状态恢复ID='s1', 活动ID='a1', 恢复结果=true}. Null ids print as
        // null.
        return "状态恢复进度{" +
                "状态恢复ID='" + syncId + '\'' +
                ", 活动ID='" + activityId + '\'' +
                ", 恢复结果=" + result +
                '}';
    }
}
