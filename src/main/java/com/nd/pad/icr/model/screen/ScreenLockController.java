/*
 * Turns a lock or unlock request into a LockState message and dispatches it through the
 * ClassActivityManager singleton. It is a static-only holder whose private constructor blocks
 * instances.
 */
package com.nd.pad.icr.model.screen;

import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.model.activities.common.ClassActivityManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 *
 * 标签<屏幕锁定控制器>
 * 
 */
public final class ScreenLockController {

    private ScreenLockController() {
    }

    private static final LogTag[] logTags = new LogTag[] {LogTag.LOCK_SCREEN};

    /**
     * 锁定屏幕
     * @param isLock 是否需要锁定屏幕
     */
    public static void lockScreen(boolean isLock) {

        IcrLog.logTaggedDebug(logTags, "isLock:" + isLock);
        LockState lockState = new LockState();
        // true maps to 0 (locked) and false maps to 1 (normal), matching the codes in LockState.
        if (isLock) {
            lockState.setLock(0);
        } else {
            lockState.setLock(1);
        }


        // The message is created under the name "LockScreen" with the LockState as its payload and
        // is dispatched once per call.
        Message message = MessageFactory.create("LockScreen", lockState);
        ClassActivityManager.getInstance().dispatchMessage(message);

    }


}
