/*
 * Callbacks for incoming data keyed by a long id: start, position-of-total progress, byte chunks,
 * end, and an int-returning receipt.
 */
package com.nd.pad.icr.bridge.network;

import com.nd.pad.icr.message.NetworkMessage;

public interface DataReceiveListener {
    int onDataReceived(long dataId, NetworkMessage message, int status);

    void onDataStart(long dataId);

    void onProgress(long dataId, int position, int total);

    void onChunk(long dataId, byte[] chunk);

    void onDataEnd(long dataId);
}
