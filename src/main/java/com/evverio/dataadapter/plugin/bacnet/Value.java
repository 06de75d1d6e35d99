/*
 * One value read from a device, with its id, its timestamp and its item's alias and custom key.
 */
package com.evverio.dataadapter.plugin.bacnet;

public class Value {

	private final String id;
	private final Object value;
	private final long timestamp;
	private final String alias;
	private final String customkey;

	public Value(String id, Object value, long timestamp, String alias, String customkey) {
		this.id = id;
		this.value = value;
		this.timestamp = timestamp;
		this.alias = alias;
		this.customkey = customkey;
	}

	/**
	 * BacnetClientTest compares this text with the timestamp removed, so changing the format
	 * breaks those tests.
	 */
	@Override
	public String toString() {
		return String.format("Value [id=%s, value=%s, timestamp=%s, alias=%s, customkey=%s]", id, value, timestamp,
				alias, customkey);
	}
}
