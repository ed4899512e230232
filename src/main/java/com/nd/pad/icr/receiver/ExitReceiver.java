/*
 * Ends the app process on request. It disconnects the ad-hoc network first, because nothing after
 * System.exit(0) runs.
 */
package com.nd.pad.icr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.pad.icr.network.adhoc.AdHocManager;

public class ExitReceiver extends BroadcastReceiver {
    public ExitReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //断开连接
        AdHocManager.getInstance().disconnect();
        //退出进程
        System.exit(0);
    }
}
