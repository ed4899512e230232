/*
 * Payload-free event; VideoActivity answers it by stopping playback.
 */
package com.nd.screen.event;

import com.nd.eci.sdk.events.EventBusHolder;

public class StopPlayEvent extends EventBusHolder {
}
