/*
 * Process-wide key-value store of objects held in one static instance; null keys and null values
 * are ignored.
 */
package com.nd.pad.store;

import java.util.HashMap;
import java.util.Map;

public class ObjectStore {

	private final Map<String, Object> values = new HashMap<>();

	private static ObjectStore instance = new ObjectStore();

	public void put(String key, Object value) {
		if (key == null || value == null) {
			return;
		}
		values.put(key, value);
	}

	public void remove(String key) {
		if (key == null) {
			return;
		}
		values.remove(key);
	}

	/**
	 * Returns null for a null key or a missing one, since put never stores a null value.
	 */
	@SuppressWarnings("unused")
	public Object get(String key) {
		return key == null ? null : values.get(key);
	}

	public static ObjectStore getInstance() {
		return instance;
	}

	private ObjectStore() {
	}
}
