/*
 * Holds a screen lock flag as an int, where 0 means locked and 1 means normal.
 */
package com.nd.pad.icr.model.screen;

public class LockState {

    /*
    0-锁定
    1-正常状态
     */
    private int lock;

    public int getLock() {
        return lock;
    }
    public void setLock(int lock) {
        this.lock = lock;
    }
}
