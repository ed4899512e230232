/*
 * The total size reported is data.length, so data must be set; needToReceive false stops the
 * transfer right after the begin call.
 */
package com.nd.pad.icr.network.mock;

import com.nd.pad.icr.message.NetworkMessage;

/**
 * 调试界面发出的模拟数据：描述dataInfo、内容data，分progressCount次、每次间隔progressInterval毫秒上报进度
 */
public class MockReceivedData {
    public long sessionId;
    public int dataDelay;
    public NetworkMessage dataInfo;
    public byte[] data;
    public int progressCount;
    public int progressInterval;
    public boolean needToReceive;
}
