/*
 * Subscription plugin. call creates the local device with id localdevice_id (default 10002), binds
 * the remote device and hands both to a BacnetSubscriptionConsumer, which registers a listener and
 * requests change-of-value subscriptions. Any failure completes the future exceptionally,
 * terminates the local device and is rethrown.
 */
package com.evverio.dataadapter.plugin.bacnet.subscription;

import com.evverio.dataadapter.client.IPlugin;
import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.evverio.dataadapter.plugin.bacnet.AbstractBacnetClient;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BacnetSubscriptionClient extends AbstractBacnetClient implements IPlugin {

	private static final Logger logger = LoggerFactory.getLogger(BacnetSubscriptionClient.class);

	private final CompletableFuture<BacnetSubscriptionConsumer> future = new CompletableFuture<>();

	@Override
	public IPlugin init(ValueQueue queue, List<DataItem> items, JSONObject properties) {
		this.queue = queue;
		this.items = items;
		this.properties = properties;
		return this;
	}

	@Override
	public Void call() throws Exception {

		int device_id = Integer.valueOf((String) this.properties.getOrDefault("localdevice_id", "10002"));

		LocalDevice ld = getLocalDevice(device_id);

		try {
			RemoteDevice rd = getRemoteDevice(ld);

			new BacnetSubscriptionConsumer().run(ld, rd, future, queue, items);

			// Blocks this thread while notifications arrive on library threads. An interrupt
			// during the wait goes to the catch below.
			future.get();

		} catch (Exception e) {
			future.completeExceptionally(e);
			// ld is null when getLocalDevice failed.
			if (ld != null) {
				ld.terminate();
			}
			throw e;
		}

		return null;
	}

	@Override
	public String getClientId() {
		return this.getClass().getName();
	}

}
