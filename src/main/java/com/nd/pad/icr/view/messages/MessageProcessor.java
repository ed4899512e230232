/*
 * Callback that MessageDispatcher invokes with messages whose type maps to it.
 */
package com.nd.pad.icr.view.messages;

import com.nd.pad.icr.message.Message;

/**
 * 消息处理器接口
 */
public interface MessageProcessor {
    void process(Message message);
}
