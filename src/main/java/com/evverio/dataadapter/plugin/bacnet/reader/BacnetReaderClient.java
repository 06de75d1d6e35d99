/*
 * Polling plugin. call creates the local device with id localdevice_id (default 10001) and binds
 * the remote device. It then runs one BacnetReaderConsumer per data item, each on its own thread
 * of a pool sized to the item count. It waits in invokeAll until every reader has returned, then
 * terminates the local device.
 */
package com.evverio.dataadapter.plugin.bacnet.reader;

import com.evverio.dataadapter.client.IPlugin;
import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.evverio.dataadapter.plugin.bacnet.AbstractBacnetClient;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BacnetReaderClient extends AbstractBacnetClient implements IPlugin {

	private static final Logger logger = LoggerFactory.getLogger(BacnetReaderClient.class);

	@Override
	public IPlugin init(ValueQueue queue, List<DataItem> items, JSONObject properties) {
		this.queue = queue;
		this.items = items;
		this.properties = properties;
		return this;
	}

	@Override
	public Void call() throws Exception {
		logger.info(String.format("Start thread - Total Bacnet Items configured: %s", items != null ? items.size() : 0));

		int device_id = Integer.valueOf((String) this.properties.getOrDefault("localdevice_id", "10001"));

		LocalDevice localDevice = getLocalDevice(device_id);

		// A null local device means setup failed and the failure was already logged, so nothing is
		// read.
		if (localDevice != null) {

			RemoteDevice remoteDevice;
			try {
				remoteDevice = getRemoteDevice(localDevice);
			} catch (Exception e) {
				// The local device is released here because the finally below has not yet been
				// entered.
				localDevice.terminate();
				throw e;
			}

			ExecutorService executor = Executors.newFixedThreadPool(items.size());
			try {
				List<Callable<Void>> tasks = new ArrayList<>();
				items.forEach(new Consumer<DataItem>() {
					@Override
					public void accept(DataItem dataItem) {
						tasks.add(new BacnetReaderConsumer(queue, localDevice, remoteDevice, null, dataItem));
					}
				});
				// invokeAll returns only when every reader has stopped, through invalid
				// configuration, an escaped exception or interruption. So the finally runs after
				// all polling is done.
				executor.invokeAll(tasks);
				executor.shutdown();
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
				executor.shutdownNow();
			} finally {
				localDevice.terminate();
			}
		}
		return null;
	}

	@Override
	public String getClientId() {
		return this.getClass().getName();
	}
}
