/*
 * Callbacks given to NetworkBridge sends, reporting readiness and a success flag on state change.
 */
package com.nd.pad.icr.bridge.network;

public interface ChannelStateListener {
    void onReady();

    void onStateChanged(boolean success);
}
