/*
 * Mutable pairing of an activity with a FileReceiveListener; setters can replace either field.
 * Without equals or hashCode, two bindings compare by identity, so lookups need the same instance.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.model.activities.common.BaseActivity;

public final class ActivityNetworkBinding {
    private BaseActivity       activity;
    private FileReceiveListener listener;

    public ActivityNetworkBinding(BaseActivity activity, FileReceiveListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public FileReceiveListener getListener() {
        return listener;
    }

    public void setListener(FileReceiveListener listener) {
        this.listener = listener;
    }
}
