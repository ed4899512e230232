/*
 * Queues incoming UI messages and handles them one at a time. Each message goes to PageNavigator
 * first, which may switch screens; only when no switch is started is it passed to the processors
 * registered for its type. Two FIFO queues are kept. messageQueue holds normal work, and
 * pendingQueue holds messages that arrive after a closing message was queued. Pending messages
 * move back only once messageQueue drains. While the navigator waits for a page change or close,
 * messages just pile up until processQueue runs again.
 */
package com.nd.pad.icr.view.messages;

import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageHandler;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.utils.IcrLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 消息分发器
 */
public final class MessageDispatcher implements MessageHandler {
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static MessageDispatcher instance = new MessageDispatcher();
    // message.type ——> MessageProcessor
    private Map<String, Set<MessageProcessor>> processorsByType;
    /**
     * Queue 1 in the log text: messages are handled in arrival order.
     */
    private Queue<Message> messageQueue;

    /**
     * Queue 2: holds messages that arrive while closingLesson is true, so the page that is about
     * to close does not handle them.
     */
    private Queue<Message> pendingQueue;
    // 是否在确认关闭当前页面
    private boolean closingLesson = false;

    private MessageDispatcher() {
        processorsByType = new HashMap<String, Set<MessageProcessor>>();
        messageQueue = new LinkedList<Message>();
        pendingQueue = new LinkedList<Message>();
    }

    /**
     * 获取全局唯一实例
     *
     * @return 全局唯一实例
     */
    public static MessageDispatcher getInstance() {
        return instance;
    }

    /**
     * 注册消息分发器
     */
    public void register() {
        // Hooks this instance into the message-layer class of the same simple name as its UI
        // listener.
        com.nd.pad.icr.message.MessageDispatcher.getInstance().setUiListener(this);
    }

    /**
     * 消息缓存队列是否为空
     */
    public boolean isMessageQueueEmpty() {
        return messageQueue.isEmpty();
    }

    /**
     * Drains queue 1 and falls back to queue 2 when it is empty. The loop stops in three cases: no
     * message is left; navigate starts a page switch for a message, which that message uses up
     * without reaching processors; or a processed closing message makes the navigator wait,
     * leaving the rest queued for a later call.
     */
    void processQueue() {
        Message msg = messageQueue.poll();
        // With queue 1 empty, the whole of queue 2 is promoted in its original order.
        // closingLesson is reset either way, so new messages go straight to queue 1 again.
        if (msg == null) {
            if (pendingQueue.size() > 0) {
                messageQueue.addAll(pendingQueue);
                pendingQueue.clear();
                msg = messageQueue.poll();
                IcrLog.logTaggedDebug("队列2数据 移入队列1 并处理 " + msg, LogTag.USM);
            }

            // 此时closeMsg已经被分发完毕
            closingLesson = false;
            IcrLog.logTaggedDebug("重置课堂标记 false", LogTag.USM);
        }

        PageNavigator navigator = PageNavigator.getInstance();
        // navigate returns true when it started a page switch; only messages for the current page
        // fall into the loop body.
        while (msg != null && !navigator.navigate(msg)) {
            // 当前页面已匹配，分发消息
            Set<MessageProcessor> processors = findProcessors(msg);
            if (processors != null) { // 找到处理器分发消息，取下一条消息进行处理
                if (notifyProcessors(processors, msg)) {
                    // Example: a "ShowEndLesson" message that at least one processor handled makes
                    // the navigator wait for the page to close and ends the loop. A closing type
                    // with no processors does not stop the loop.
                    if (navigator.isClosingMessage(msg)) {
                        // 页面已经通知处理器准备关闭，这里不需要继续分发其他消息了
                        navigator.setWaitingForPageClose(msg);
                        break;
                    }
                }
            }

            // Same promotion as above, done after each handled message so queue 2 is reached only
            // once queue 1 is exhausted.
            msg = messageQueue.poll();

            // 消息队列1为空，才会去消息队列2中取数据
            if (msg == null) {
                if (pendingQueue.size() > 0) {
                    messageQueue.addAll(pendingQueue);
                    pendingQueue.clear();
                    msg = messageQueue.poll();
                    IcrLog.logTaggedWarn("队列2数据 移入队列1 并处理 " + msg, LogTag.USM);
                }

                // 此时closeMsg已经被分发完毕
                closingLesson = false;
            }
        }
    }

    /**
     * Picks a queue for each incoming message, then either drains the queue now or leaves the
     * message buffered while the navigator is waiting.
     */
    @Override
    public void deliver(final Message msg) {
        PageNavigator navigator = PageNavigator.getInstance();
        boolean success;

        // If queue 2 already holds messages, they are discarded, and this closing message returns
        // without being queued. Otherwise it goes to queue 1 and closingLesson diverts later
        // arrivals to queue 2.
        if (navigator.isClosingMessage(msg)) {// 关闭界面的消息，直接放入队列1
            if (pendingQueue.size() > 0) {
                // 直接清空队列2 并指令关闭界面
                pendingQueue.clear();
                IcrLog.logTaggedDebug("引发关闭 队列2不为空 清空队列2 " + msg, LogTag.USM);
                return;
            }

            success = messageQueue.offer(msg);
            closingLesson = true;
            IcrLog.logTaggedDebug("引发关闭 队列2为空 存入队列1 " + msg, LogTag.USM);
        } else if (closingLesson) {// 还在关闭当前界面中
            success = pendingQueue.offer(msg);
            IcrLog.logTaggedDebug("上一堂课程正在结束 缓存入队列2 " + msg, LogTag.USM);
        } else {// 直接存入队列1
            success = messageQueue.offer(msg);
            IcrLog.logTaggedDebug("存入队列1 " + msg, LogTag.USM);
        }

        // The size checked below counts only queue 1. For example, 15 buffered messages give a
        // warning and 25 give an error.
        if (success) {
            if (navigator.isWaitingForPageChange() || navigator.isWaitingForPageClose()) {
                IcrLog.logTaggedDebug("正在等待界面跳转或关闭，缓存 " + msg, LogTag.USM, LogTag.USM_NAV);

                // 当缓存消息数大于10时输出一个warning，大于20时输出一个error，以便分析问题
                int size = messageQueue.size();
                if (size > 20) {
                    IcrLog.logTaggedError("UI队列拥堵严重，当前缓存消息数 = " + size, null, LogTag.USM, LogTag.USM_NAV);
                } else if (size > 10) {
                    IcrLog.logTaggedWarn("UI队列出现拥堵，当前缓存消息数 = " + size, LogTag.USM, LogTag.USM_NAV);
                }
            } else {
                // Nothing holds the navigator, so the queue is drained now, oldest message first,
                // not necessarily the one just delivered.
                processQueue();
            }
        } else { // 如果无缓存空间，直接进行
            // If the message could not be queued, it is navigated and dispatched at once,
            // bypassing both queues.
            IcrLog.logTaggedError("消息无法入队，直接处理", null, LogTag.USM, LogTag.USM_NAV);
            if (!PageNavigator.getInstance().navigate(msg)) {
                Set<MessageProcessor> processors = findProcessors(msg);
                if (processors != null && notifyProcessors(processors, msg)) {
                    if (navigator.isClosingMessage(msg)) {
                        // 页面已经通知处理器准备关闭，等待其关闭
                        navigator.setWaitingForPageClose(msg);
                    }
                }
            }
        }
    }


    /**
     * 寻找消息类型对应的处理器
     *
     * @param msg 消息
     * @return 处理器
     */
    private Set<MessageProcessor> findProcessors(Message msg) {
        // Looks up by message type. An empty set is treated like a missing one, so callers need
        // only a null check.
        Set<MessageProcessor> processors = processorsByType.get(msg.getType());
        if (processors == null || processors.isEmpty()) {
            IcrLog.logWarn("No processor registered for message " + msg);
            processors = null; // be sure to return null if the set is empty
        }

        return processors;
    }

    /**
     * 通知所有处理器处理消息
     *
     * @param processors 处理器
     * @param msg        消息
     * @return {@code true}：至少有一个处理器处理了消息
     */
    private boolean notifyProcessors(Set<MessageProcessor> processors, Message msg) {
        boolean handled = false;
        // Calls processors in the set's iteration order and skips null entries. Returns true if at
        // least one non-null processor was called, whatever that processor did with the message.
        for (MessageProcessor p : processors) {
            if (p == null) {
                continue;
            }
            IcrLog.logTaggedDebug("processor " + p + " 开始 处理消息" + msg.hashCode(), LogTag.USM);
            p.process(msg);
            IcrLog.logTaggedDebug("processor " + p + " 完成 处理消息" + msg.hashCode(), LogTag.USM);
            handled = true;
        }
        return handled;
    }
}
