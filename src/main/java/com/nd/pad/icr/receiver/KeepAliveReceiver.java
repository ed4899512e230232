/*
 * Starts InitBackgroundService whenever the player's IS_ALIVE broadcast arrives, so the background
 * service is brought back up. Any other action is only logged, and repeated starts only trigger
 * onStartCommand again.
 */
package com.nd.pad.icr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 监听VRLIVE存活广播，拉起后台服务
 */

public class KeepAliveReceiver extends BroadcastReceiver {
    public KeepAliveReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IcrLog.logTaggedDebug("收到VRLIVE广播", LogTag.APP_INIT);
        String action = intent.getAction();
        if(action.equals("com.nd.vr.gearplayer.IS_ALIVE")){
            //启动后台服务
            Intent serviceIntent = new Intent(context, InitBackgroundService.class);
            context.startService(serviceIntent);
        }
    }
}
