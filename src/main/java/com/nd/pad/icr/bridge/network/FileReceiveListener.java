/*
 * Callbacks for incoming files keyed by a long file id, covering start with path, progress, chunks
 * and an int-returning receipt.
 */
package com.nd.pad.icr.bridge.network;

import com.nd.pad.icr.message.NetworkMessage;

public interface FileReceiveListener {
    int onFileReceived(long fileId, String path, int id, NetworkMessage message);

    void onFileStart(long fileId, String path);

    void onFileProgress(long fileId, int progress);

    void onFileChunk(long fileId, int chunk, int id);
}
