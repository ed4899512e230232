/*
 * Parcelable mouse event carrying a button, an x/y position and a timestamp.
 */
package com.nd.screen.event;

import android.os.Parcel;

public class MouseEvent extends MotionEvent {

    public int button = 0;

    public float positionX;
    public float positionY;


    public MouseEvent(int button, float positionX, float positionY, long timestamp) {
        this.button = button;
        this.positionX = positionX;
        this.positionY = positionY;
        this.timestamp = timestamp;
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them (int, float, float, long);
     * changing one side without the other corrupts every field after the change.
     */
    protected MouseEvent(Parcel in) {
        button = in.readInt();
        positionX = in.readFloat();
        positionY = in.readFloat();
        timestamp = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR for unmarshalling single events and arrays.
     */
    public static final Creator<MouseEvent> CREATOR = new Creator<MouseEvent>() {
        @Override
        public MouseEvent createFromParcel(Parcel in) {
            return new MouseEvent(in);
        }

        @Override
        public MouseEvent[] newArray(int size) {
            return new MouseEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(button);
        dest.writeFloat(positionX);
        dest.writeFloat(positionY);
        dest.writeLong(timestamp);
    }
}
