/*
 * Two ints carried through a Parcel. writeToParcel writes deviceType then deviceId, and the
 * private constructor reads them back in that order, so the two must change together. CREATOR is
 * the static factory that Android's Parcelable contract uses to rebuild instances.
 */
package com.nd.pad.icr.network.adhoc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络SDK的设备信息：deviceType 1表示SDK运行中，deviceId 1表示已连接主机
 */
public class CDeviceInfo implements Parcelable {

    public int deviceType;

    public int deviceId;

    public CDeviceInfo() {
    }

    private CDeviceInfo(Parcel in) {
        deviceType = in.readInt();
        deviceId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceType);
        dest.writeInt(deviceId);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public static final Creator<CDeviceInfo> CREATOR = new Creator<CDeviceInfo>() {
        @Override
        public CDeviceInfo createFromParcel(Parcel in) {
            return new CDeviceInfo(in);
        }

        @Override
        public CDeviceInfo[] newArray(int size) {
            return new CDeviceInfo[size];
        }
    };
}
