/*
 * Parcelable base for input events, sharing only a timestamp.
 */
package com.nd.screen.event;

import android.os.Parcelable;

public abstract class MotionEvent implements Parcelable{

    public long timestamp;

}
