/*
 * Routes messages to two handlers set from outside. Activity messages are posted to
 * HandlerManager's handler and delivered when that handler runs them. UI messages take two hops:
 * they are posted to the UI handler, then posted as a UiMessageEvent on the default EventBus,
 * which calls onEventMainThread on the main thread. register() must be called before the EventBus
 * hop can reach this object, and a message is dropped with a log while the matching listener is
 * unset.
 */
package com.nd.pad.icr.message;

import android.os.Handler;

import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import de.greenrobot.event.EventBus;

/**
 * <p/>
 * 消息分发器
 */
public class MessageDispatcher {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static MessageDispatcher instance = new MessageDispatcher();

    public static boolean enabled = false;

    private MessageHandler activityListener;
    private MessageHandler uiListener;

    private MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        return instance;
    }

    public void register() {
        // EventBus finds subscribers by the onEvent* method names, so renaming onEventAsync or
        // onEventMainThread stops delivery.
        EventBus.getDefault().register(this);
    }

    /**
     * 设置分发消息到Activity的处理者
     */
    public void setActivityListener(MessageHandler activityListener) {
        this.activityListener = activityListener;
    }

    /**
     * 设置分发消息到UI的处理者
     */
    public void setUiListener(MessageHandler uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * 将消息发送到队列中，由Activity处理者处理
     *
     * @param message 要分发的消息
     */
    public void dispatchToActivity(final Message message) {
        // Checked at dispatch time, but run() reads the field later, so the listener set at run
        // time is the one that receives the message.
        if (activityListener == null) {
            IcrLog.logError("Activity message dispatcher not set, ignore message");
            return;
        }
        if (message == null) {
            IcrLog.logWarn("Empty message sent to activity, ignore it");
            return;
        }
        Handler handler = HandlerManager.getInstance().getHandler();
        // The lock covers only the post call, not the delivery.
        synchronized (handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IcrLog.logTaggedDebug("消息已处理 " + message.hashCode(), new LogTag[]{LogTag.MSG_DIS});
                    activityListener.deliver(message);
                }
            });
        }
        // Logged after posting, so if the handler runs on another thread, the "processed" log may
        // come first.
        IcrLog.logTaggedDebug("将消息发往队列 " + message.hashCode(), new LogTag[]{LogTag.MSG_DIS});
    }

    /**
     * EventBus异步回调，将消息交给Activity处理者
     *
     * @param event 消息事件
     */
    public void onEventAsync(ActivityMessageEvent event) {
        // EventBus calls this on a background thread. Unlike dispatchToActivity, the listener is
        // not null-checked here.
        activityListener.deliver(event.message);
    }

    /**
     * 将UI消息发送到队列中，再经EventBus发往主线程
     *
     * @param message 要分发的消息
     */
    public void dispatchToUi(final Message message) {
        if (uiListener == null) {
            IcrLog.logError("UI message dispatcher not set, ignore message");
            return;
        }
        if (message == null) {
            IcrLog.logWarn("Empty message sent to ui, ignore it");
            return;
        }
        Handler handler = HandlerManager.getInstance().getUIHandler();
        synchronized (handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    IcrLog.logTaggedDebug("将UI消息发往EventBus " + message.hashCode(), new LogTag[]{LogTag.MSG_DIS});
                    // Second hop: EventBus moves the message to the main thread, where
                    // onEventMainThread receives it.
                    EventBus.getDefault().post(new UiMessageEvent(message));
                }
            });
        }
        IcrLog.logTaggedDebug("将UI消息发往队列 " + message.hashCode(), new LogTag[]{LogTag.MSG_DIS});
    }

    /**
     * EventBus主线程回调，将消息交给UI处理者
     *
     * @param event 消息事件
     */
    public void onEventMainThread(UiMessageEvent event) {
        IcrLog.logTaggedDebug("UI消息已处理 " + event.message.hashCode(), new LogTag[]{LogTag.MSG_DIS});
        // uiListener is read when the event arrives, not when dispatchToUi checked it.
        uiListener.deliver(event.message);
    }

    /**
     * Common wrapper; the subclasses differ only by type, which is how EventBus picks the matching
     * subscriber method.
     */
    private static class MessageEvent {
        Message message;

        MessageEvent(Message message) {
            this.message = message;
        }
    }

    private static class ActivityMessageEvent extends MessageEvent {

        ActivityMessageEvent(Message message) {
            super(message);
        }
    }

    private static class UiMessageEvent extends MessageEvent {
        UiMessageEvent(Message message) {
            super(message);
        }
    }
}
