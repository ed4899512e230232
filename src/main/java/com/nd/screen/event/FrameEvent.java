/*
 * Wraps one encoded frame's bytes, held by reference, for VideoActivity to decode.
 */
package com.nd.screen.event;

import com.nd.eci.sdk.events.EventBusHolder;

public class FrameEvent extends EventBusHolder {

    private byte[] data;

    public FrameEvent(byte[] content) {
        this.data = content;
    }

    public byte[] getData() {
        return data;
    }
}
