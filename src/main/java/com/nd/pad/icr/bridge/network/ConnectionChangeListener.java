/*
 * Reports connection state as an int, plus message and error strings, to the listener set on
 * NetworkBridge.
 */
package com.nd.pad.icr.bridge.network;

public interface ConnectionChangeListener {
    void onConnectionChanged(int state);

    void onMessage(String message);

    void onError(String error);
}
