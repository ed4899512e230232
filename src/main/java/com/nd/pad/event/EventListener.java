/*
 * Receives an EventCenter event's name and its payload bytes, which may be null.
 */
package com.nd.pad.event;

public interface EventListener {

	void onEvent(final String event, final byte[] message);
}
