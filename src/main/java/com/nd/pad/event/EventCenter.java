/*
 * Process-wide event dispatcher: one instance maps event names to sets of listeners and, on
 * trigger, calls each listener registered for that name with the raw message bytes.
 */
package com.nd.pad.event;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class EventCenter {

	private static final String TAG = "EventCenterT";

	private static final EventCenter instance = new EventCenter();

	private final Map<String, Set<EventListener>> listeners = new HashMap<>();

	@SuppressWarnings("SameParameterValue")
	public synchronized void trigger(String event, byte[] message) {
		if (event == null) {
			Log.e(TAG, "Empty event name to trigger");
			return;
		}
		Set<EventListener> listeners = this.listeners.get(event);
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		for (EventListener el : listeners) {
			// Each listener's exception is logged and swallowed, so one failing listener does not
			// stop the rest.
			try {
				el.onEvent(event, message);
			} catch (Exception e) {
				Log.e(TAG, "Event " + event + " processed failed for " + el + ", reason:\n" +
						Log.getStackTraceString(e));
			}
		}
	}

	public static EventCenter getInstance() {
		return instance;
	}

	private EventCenter() {
	}
}
