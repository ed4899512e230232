/*
 * Starts InitBackgroundService when the boot-completed broadcast arrives. The log line runs for
 * any action, but only ACTION_BOOT_COMPLETED starts the service. Starting a service that is
 * already running only delivers another onStartCommand to it.
 */
package com.nd.pad.icr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 监听开机启动广播
 */

public class BootCompletedReceiver extends BroadcastReceiver {
    public BootCompletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IcrLog.logTaggedDebug("收到开机广播,启动后台服务", LogTag.APP_INIT);
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
            //启动后台服务
            Intent serviceIntent = new Intent(context, InitBackgroundService.class);
            context.startService(serviceIntent);
        }
    }
}
