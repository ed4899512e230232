/*
 * Unregisters this app's package from the "ndhotkey" system service. A missing service skips the
 * call, and a failing call is only logged.
 */
package com.nd.pad.icr.utils;

import android.app.Activity;

import com.nd.pad.hw.INdHotKeyService;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * <p>Description: 硬件按键解锁</p>
 */
public final class DeviceKeyUnlocker {

    private static final LogTag[] logTag = { LogTag.DEVICE_KEY_LOCKER };

    private DeviceKeyUnlocker() {}

    /**
     *  功能描述：解锁系统硬件按键
     */
    public static void unregisterHotKey(Activity act) {
        // getSystemService returns null when no such service is present, which makes this method
        // do nothing.
        INdHotKeyService mNdHotKeyService = (INdHotKeyService) act.getSystemService("ndhotkey");
        if (mNdHotKeyService != null) {
            try {
                mNdHotKeyService.unregisterUseHotKeyApp(act.getPackageName(), 7);
            } catch (Exception e) {
                IcrLog.logTaggedError(logTag, "Unlock Device Error : " + e.getMessage());
            }
        }
    }
}
