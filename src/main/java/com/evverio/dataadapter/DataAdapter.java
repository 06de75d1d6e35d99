package com.evverio.dataadapter;

import com.evverio.dataadapter.client.IPlugin;
import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data adapter's part in loading a plug-in: reads the properties file (first argument, default
 * system.properties), starts the plug-in named in it and prints each value it puts on the queue.
 */
public class DataAdapter {

	private static final Logger logger = LoggerFactory.getLogger(DataAdapter.class);

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		// A missing or unreadable file throws here, before any plug-in is loaded.
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "system.properties")) {
			config.load(reader);
		}
		// item.N.* configures the item with internal key N
		Set<Integer> keys = new TreeSet<>();
		for (String key : config.stringPropertyNames()) {
			// "item.12.alias" splits to item, 12 and alias, so index 1 is the internal key 12; the
			// TreeSet counts a key once and orders the items by it. A key too large for an int
			// throws NumberFormatException.
			if (key.matches("item\\.\\d+\\..*")) {
				keys.add(Integer.valueOf(key.split("\\.")[1]));
			}
		}
		List<DataItem> items = new ArrayList<>();
		for (int key : keys) {
			String prefix = "item." + key + ".";
			// A missing alias, customkey or properties gives null, and a missing polltime gives 0,
			// which makes the item invalid.
			items.add(new DataItem(key, config.getProperty(prefix + "alias"), config.getProperty(prefix + "customkey"),
					Long.parseLong(config.getProperty(prefix + "polltime", "0")), config.getProperty(prefix + "properties")));
		}
		ValueQueue queue = new ValueQueue();
		// The class needs a public no-argument constructor, and "properties" must hold a JSON
		// object or the cast throws; the object init returns is the one run and named.
		IPlugin plugin = ((IPlugin) Class.forName(config.getProperty("plugin")).newInstance()).init(queue, items,
				(JSONObject) new JSONParser().parse(config.getProperty("properties")));
		logger.info(String.format("Start plugin: %s", plugin.getClientId()));

		Thread printer = new Thread(() -> {
			try {
				while (true) {
					System.out.println(queue.take());
				}
			} catch (InterruptedException e) {
				return;
			}
		});
		// A daemon thread, so this endless take loop never keeps the JVM alive on its own.
		printer.setDaemon(true);
		printer.start();
		try {
			plugin.call();
		} catch (Exception e) {
			// The local device's threads would keep the adapter running: end it with the plug-in.
			logger.error(String.format("Plugin %s ended: %s", plugin.getClientId(), e));
			System.exit(1);
		}
	}
}
