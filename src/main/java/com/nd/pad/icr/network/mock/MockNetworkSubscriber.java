/*
 * Turns debug events into the same INetSdkCallback calls the network SDK would make, with one
 * handler per event class. Each handler except the connection one first sleeps its delay on the
 * calling thread. For data and files, the code returned by the begin call decides whether progress
 * calls and a final complete or exception follow.
 */
package com.nd.pad.icr.network.mock;

import com.nd.pad.icr.bridge.network.DataReceiveCode;
import com.nd.pad.icr.bridge.network.FileReceiveCode;
import com.nd.pad.icr.network.NetworkMessageConverter;
import com.nd.pad.icr.network.adhoc.INetSdkCallback;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 模拟网络：接收调试界面在EventBus上发出的模拟事件，把它们当作网络SDK的回调交给AdHocManager，
 * 由它像真实的连接、断开、拥塞、指令、数据和文件一样通知网络监听器。
 * 每个事件在EventBus的后台线程上先等待其延时，再按进度次数和间隔依次上报。
 */
public class MockNetworkSubscriber {

    private static final LogTag[] logTags = {LogTag.MOCK_NET};

    /**
     * The congestion event reports the heavily overloaded status (2 in NetworkState's codes).
     */
    private static final int CONGESTION_STATUS = 2;

    private static final int MOCK_ERROR_CODE = -1;

    private final INetSdkCallback callback;

    public MockNetworkSubscriber(INetSdkCallback callback) {
        this.callback = callback;
    }

    /**
     * size 0 connects, 1 disconnects and 2 reports congestion; path is the teacher id.
     */
    public void onEventAsync(MockFileRef event) throws Exception {
        IcrLog.logTaggedDebugFile(logTags, "模拟网络状态 size = " + event.size + ", path = " + event.path);
        if (event.size == 0) {
            callback.onConnected(event.path);
        } else if (event.size == 1) {
            // The disconnect reason is always reported as 0, and any size other than 0, 1 or 2 is
            // only logged.
            callback.onDisconnected(event.path, 0);
        } else if (event.size == 2) {
            callback.onNetworkCongestion(CONGESTION_STATUS);
        }
    }

    public void onEventAsync(MockReceivedCmd event) throws Exception {
        // A negative delay makes Thread.sleep throw IllegalArgumentException, so the command is
        // then not delivered.
        Thread.sleep(event.delay);
        IcrLog.logTaggedDebugFile(logTags, "模拟收到指令, sessionId = " + event.sessionId);
        callback.onCmdArrive(event.sessionId, NetworkMessageConverter.toBytes(event.message));
    }

    /**
     * The data arrives only when needToReceive is set and the begin was accepted, as a transfer
     * refused by the app goes no further.
     */
    public void onEventAsync(MockReceivedData event) throws Exception {
        Thread.sleep(event.dataDelay);
        // data must be set, since its length is read first and becomes the total in every call.
        int total = event.data.length;
        IcrLog.logTaggedDebugFile(logTags, "模拟数据接收开始, sessionId = " + event.sessionId + ", size = " + total);
        // The begin call is made even when needToReceive is false, so the app still sees the
        // transfer offered before the mock stops.
        int code = callback.onDataArriveBegin(event.sessionId, NetworkMessageConverter.toBytes(event.dataInfo), total);
        if (!event.needToReceive || code != DataReceiveCode.ACCEPT.getCode()) {
            return;
        }
        // Progress is cumulative and reaches the total on the last step: total 1000 with
        // progressCount 3 reports 333, 666 and 1000. The long cast keeps total * i from
        // overflowing int, and a progressCount of 0 or less skips the loop without dividing, going
        // straight to completion.
        for (int i = 1; i <= event.progressCount; i++) {
            Thread.sleep(event.progressInterval);
            callback.onDataArriveProgress(event.sessionId, total, (int) ((long) total * i / event.progressCount));
        }
        callback.onDataArriveComplete(event.sessionId, event.data);
    }

    /**
     * Same flow as the data; at the end success completes the file and anything else fails it.
     */
    public void onEventAsync(MockReceivedFile event) throws Exception {
        Thread.sleep(event.delay);
        IcrLog.logTaggedDebugFile(logTags, "模拟文件接收开始, sessionId = " + event.sessionId + ", filePath = " + event.filePath);
        // fileSize is taken from the event as given; nothing is read from filePath.
        int code = callback.onFileArriveBegin(event.sessionId, event.filePath, NetworkMessageConverter.toBytes(event.fileInfo), event.fileSize);
        if (!event.needToReceive || code != FileReceiveCode.ACCEPT.getCode()) {
            return;
        }
        for (int i = 1; i <= event.progressCount; i++) {
            Thread.sleep(event.progressInterval);
            // Same cumulative step as for data: fileSize 10 with progressCount 4 reports 2, 5, 7
            // and 10.
            callback.onFileArriveProgress(event.sessionId, event.fileSize, (int) ((long) event.fileSize * i / event.progressCount));
        }
        // success only chooses the final call; every progress step is reported either way.
        if (event.success) {
            callback.onFileArriveComplete(event.sessionId, event.filePath);
        } else {
            callback.onFileArriveException(event.sessionId, MOCK_ERROR_CODE, "mock file failed");
        }
    }
}
