/*
 * Implements NetworkBridge on top of the AdHocManager singleton. Outgoing messages are serialized
 * with NetworkMessageConverter.toBytes and passed to AdHocManager with a clamped timeout, and
 * AdHocManager's request id is returned as is. The four listener setters only store the listener
 * and log whether it was set or removed. The getters expose the stored listeners to other code,
 * and the class itself never calls them.
 */
package com.nd.pad.icr.network;

import android.content.Context;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.bridge.network.NetworkBridge;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.network.adhoc.AdHocManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * Ad-hoc网络管理器
 */
public class AdHocNetworkManager implements NetworkBridge {

    /**
     * The instance is created eagerly when the class loads, so getInstance never returns null.
     */
    private static AdHocNetworkManager instance = new AdHocNetworkManager();
    private static LogTag[] logTags = {LogTag.AD_HOC};

    private CommandReceiveListener commandListener;
    private DataReceiveListener dataListener;
    private FileReceiveListener fileListener;
    private ConnectionChangeListener connectionListener;

    /**
     * The constructor is private, which keeps the eager instance the only one.
     */
    private AdHocNetworkManager() {

    }

    /**
     * 获取实例
     */
    public static AdHocNetworkManager getInstance() {
        return instance;
    }

    /**
     * Connects AdHocManager with the given Context. The send methods call AdHocManager directly
     * and do not check whether this has run.
     */
    public void init(Context context) {
        AdHocManager.getInstance().connect(context);
    }

    @Override
    public void setTeacherId(String teacherId) {
        AdHocManager.getInstance().setTeacherId(teacherId);
    }

    @Override
    public long sendRequest(NetworkMessage networkMessage, ChannelStateListener listener) {
        return sendData(networkMessage, 2147483, listener);
    }


    @Override
    public long sendData(NetworkMessage networkMessage, int timeoutMillis, ChannelStateListener listener) {
        // A negative or oversized timeout is replaced with the maximum. For example, -1 becomes
        // 2147483, and 5000 stays 5000.
        if (timeoutMillis < 0 || timeoutMillis > 2147483) {
            timeoutMillis = 2147483;
        }

        // toBytes returns null for a null message, and that null is passed on to sendCommand
        // unchanged.
        long requestId = AdHocManager.getInstance().sendCommand(NetworkMessageConverter.toBytes(networkMessage), timeoutMillis, listener);

        return requestId;

    }

    @Override
    public long sendPayload(NetworkMessage networkMessage, byte[] payload, int timeoutMillis, ChannelStateListener listener) {
        if (timeoutMillis < 0 || timeoutMillis > 2147483) {
            timeoutMillis = 2147483;
        }

        long requestId = AdHocManager.getInstance().sendData(NetworkMessageConverter.toBytes(networkMessage), payload, timeoutMillis, listener);

        return requestId;
    }

    @Override
    public long getCurrentTimeStamp() {
        return AdHocManager.getInstance().getCurrentTimeStamp();
    }

    /**
     * 设置指令监听器
     */
    @Override
    public void setCommandReceivedListener(CommandReceiveListener commandListener) {
        this.commandListener = commandListener;
        if (commandListener != null) {
            IcrLog.logTaggedDebugFile(logTags, "CommandReceivedListener set");
        } else {
            IcrLog.logTaggedDebugFile(logTags, "CommandReceivedListener removed");
        }
    }

    @Override
    public void setDataReceivedListener(DataReceiveListener dataReceivedListener) {
        this.dataListener = dataReceivedListener;
        if (dataReceivedListener != null) {
            IcrLog.logTaggedDebugFile(logTags, "DataReceivedListener set");
        } else {
            IcrLog.logTaggedDebugFile(logTags, "DataReceivedListener removed");
        }
    }

    @Override
    public void setFileReceiveListener(FileReceiveListener FileReceiveListener) {
        this.fileListener = FileReceiveListener;
        if (FileReceiveListener != null) {
            IcrLog.logTaggedDebugFile(logTags, "FileReceiveListener set");
        } else {
            IcrLog.logTaggedDebugFile(logTags, "FileReceiveListener removed");
        }
    }

    @Override
    public void setConnectionChangeListener(ConnectionChangeListener connectionListener) {
        this.connectionListener = connectionListener;
        if (connectionListener != null) {
            IcrLog.logTaggedDebugFile(logTags, "ConnectionChangedListener set");
        } else {
            IcrLog.logTaggedDebugFile(logTags, "ConnectionChangedListener removed");
        }
    }

    /**
     * Each getter returns whatever was last set, which may be null, so callers must check before
     * dispatching.
     */
    public CommandReceiveListener getCommandReceivedListener() {
        return commandListener;
    }

    public DataReceiveListener getDataReceivedListener() {
        return dataListener;
    }

    public FileReceiveListener getFileReceiveListener() {
        return fileListener;
    }

    public ConnectionChangeListener getConnectionChangedListener() {
        return connectionListener;
    }

}
