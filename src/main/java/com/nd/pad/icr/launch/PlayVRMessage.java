/*
 * Plain data holder for package and activity names, an op string, an extra parameter string and an
 * int resource type, each with a getter and setter and no checks on the values set.
 */
package com.nd.pad.icr.launch;

public class PlayVRMessage {
    private String packageName;
    private String activityName;

    private String op;

    private String extParam;

    /**
     * Primitive field, so it reads 0 until set, while the string fields read null.
     */
    private int resType;

    public int getResType() {
        return resType;
    }

    public void setResType(int resType) {
        this.resType = resType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getExtParam() {
        return extParam;
    }

    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }
}
