/*
 * Receives each incoming command as a long id with its NetworkMessage, once set on NetworkBridge.
 */
package com.nd.pad.icr.bridge.network;

import com.nd.pad.icr.message.NetworkMessage;

public interface CommandReceiveListener {
    void onCommandReceived(long cmdId, NetworkMessage message);
}
