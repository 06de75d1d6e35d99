/*
 * Holds one configured item: its keys, alias, poll time and properties text. The constructor
 * parses the text once into a JSON object, and isValid checks that object together with the poll
 * time.
 */
package com.evverio.dataadapter.config.dao;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DataItem {

	private final int internalkey;
	private final String alias;
	private final String customkey;
	private final long polltime;
	private final String properties;
	private final JSONObject propertiesObject;

	public DataItem(int internalkey, String alias, String customkey, long polltime, String properties) {
		this.internalkey = internalkey;
		this.alias = alias;
		this.customkey = customkey;
		this.polltime = polltime;
		this.properties = properties;
		// A null text, unparsable text or JSON other than an object all leave propertiesObject
		// null, so bad properties never make the constructor throw.
		JSONObject parsed;
		try {
			Object json = new JSONParser().parse(properties);
			parsed = json instanceof JSONObject ? (JSONObject) json : null;
		} catch (Exception e) {
			parsed = null;
		}
		this.propertiesObject = parsed;
	}

	public int getInternalkey() {
		return internalkey;
	}

	public String getAlias() {
		return alias;
	}

	public String getCustomkey() {
		return customkey;
	}

	public long getPolltime() {
		return polltime;
	}

	/**
	 * @return the item's properties, or null when they are missing or not a JSON object
	 */
	public JSONObject getPropertiesObject() {
		return propertiesObject;
	}

	/**
	 * An item is valid only with both a JSON object and a poll time above zero. Polltime 0, which
	 * DataAdapter uses when none is given, fails.
	 */
	public boolean isValid() {
		return propertiesObject != null && polltime > 0;
	}

	@Override
	public String toString() {
		return String.format("DataItem [internalkey=%s, alias=%s, customkey=%s, polltime=%s, properties=%s]",
				internalkey, alias, customkey, polltime, properties);
	}
}
