/*
 * Logs each EventBus subscriber exception, with its causing event and throwable, under the
 * EVENTBUS tag on a background thread.
 */
package com.nd.pad.icr.utils.log;

import com.nd.pad.icr.utils.IcrLog;

import de.greenrobot.event.SubscriberExceptionEvent;

/**
 * Event异常监听者
 */
public class EventExceptionLogger {

    public void onEventBackgroundThread(SubscriberExceptionEvent event) {
        IcrLog.logTaggedError("运行异常 " + event.causingEvent, event.throwable, LogTag.EVENTBUS);
    }
}
