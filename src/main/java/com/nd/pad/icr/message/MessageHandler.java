/*
 * Single callback that receives each Message the dispatcher delivers.
 */
package com.nd.pad.icr.message;

/**
 * <p/>
 * 消息分发接口
 */
public interface MessageHandler {
    void deliver(Message message);
}
