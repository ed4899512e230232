/*
 * Network interface with three ways to send a NetworkMessage, each returning a long and taking a
 * ChannelStateListener; sendPayload adds raw bytes and a priority. It also supplies a timestamp,
 * takes the teacher id and holds one listener each for commands, connection, data and files.
 */
package com.nd.pad.icr.bridge.network;

import com.nd.pad.icr.message.NetworkMessage;

public interface NetworkBridge {
    long sendData(NetworkMessage message, int requiredStatus, ChannelStateListener listener);

    long sendRequest(NetworkMessage message, ChannelStateListener listener);

    long sendPayload(NetworkMessage message, byte[] payload, int priority, ChannelStateListener listener);

    long getCurrentTimeStamp();

    void setCommandReceivedListener(CommandReceiveListener listener);

    void setConnectionChangeListener(ConnectionChangeListener listener);

    void setDataReceivedListener(DataReceiveListener listener);

    void setFileReceiveListener(FileReceiveListener listener);

    void setTeacherId(String teacherId);
}
