package com.nd.pad.icr.service.update;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops the update check (ApkUpdateCheckService and its repeating alarm).
 */
public final class UpdateServiceHelper {

    private UpdateServiceHelper() {
    }

    /**
     * Hands an action (such as CHECK_NOW) to the check service.
     */
    public static void sendAction(Context context, String action) {
        ApkUpdateUtils.startUpdateService(context, action);
    }

    /**
     * Stops the check service and its repeating alarm.
     */
    public static void stop(Context context) {
        ApkUpdateUtils.cancelUpdateCheck(context);
        context.stopService(new Intent(context, ApkUpdateCheckService.class));
    }

    /**
     * Starts the check service and arms its repeating alarm with the current interval.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, ApkUpdateCheckService.class));
        ApkUpdateUtils.scheduleUpdateCheck(context);
    }
}
