/*
 * fileSize is reported as given and nothing is read from filePath; needToReceive false stops the
 * transfer after the begin call.
 */
package com.nd.pad.icr.network.mock;

import com.nd.pad.icr.message.NetworkMessage;

/**
 * 调试界面发出的模拟文件：描述fileInfo、路径filePath、大小fileSize，success为最终结果
 */
public class MockReceivedFile {
    public long sessionId;
    public int delay;
    public NetworkMessage fileInfo;
    public String filePath;
    public int fileSize;
    public boolean needToReceive;
    public int progressCount;
    public int progressInterval;
    public boolean success;
}
