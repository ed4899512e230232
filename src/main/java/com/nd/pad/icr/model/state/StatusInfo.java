/*
 * Holds a single int status, 0 until setStatus is called.
 */
package com.nd.pad.icr.model.state;

public class StatusInfo {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
