/*
 * Holds whether a restore is under way, plus a tip string. Until their setters run they stay false
 * and null.
 */
package com.nd.pad.icr.model.state;

public class RestoreInfo {

    private boolean restoring;

    private String tip;

    public boolean isRestoring() {
        return restoring;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
