/*
 * Mutable pairing of an activity with a DataReceiveListener; setters can replace either field.
 * Without equals or hashCode, two bindings compare by identity, so lookups need the same instance.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.model.activities.common.BaseActivity;

public final class ActivityListenerBinding {
    private BaseActivity       activity;
    private DataReceiveListener listener;

    public ActivityListenerBinding(BaseActivity activity, DataReceiveListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public DataReceiveListener getListener() {
        return listener;
    }

    public void setListener(DataReceiveListener listener) {
        this.listener = listener;
    }
}
