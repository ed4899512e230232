/*
 * A bean for the device state report. All three values are ints that start at 0 and are stored as
 * given, with no range checks.
 */
package com.nd.pad.icr.model.state;

/**
 * 发给教师端的设备状态：电量(%)、磁盘剩余和总空间(MB)
 */
public class DeviceStateInfo {
    private int energy;
    private int diskFreeSpace;
    private int diskTotalSpace;

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public int getDiskFreeSpace() {
        return diskFreeSpace;
    }

    public void setDiskFreeSpace(int diskFreeSpace) {
        this.diskFreeSpace = diskFreeSpace;
    }

    public int getDiskTotalSpace() {
        return diskTotalSpace;
    }

    public void setDiskTotalSpace(int diskTotalSpace) {
        this.diskTotalSpace = diskTotalSpace;
    }
}
