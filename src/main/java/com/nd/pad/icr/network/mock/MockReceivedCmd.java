/*
 * The message is turned into bytes by NetworkMessageConverter before it reaches onCmdArrive.
 */
package com.nd.pad.icr.network.mock;

import com.nd.pad.icr.message.NetworkMessage;

/**
 * 调试界面发出的模拟命令：延时delay毫秒后收到message
 */
public class MockReceivedCmd {
    public long sessionId;
    public int delay;
    public NetworkMessage message;
}
