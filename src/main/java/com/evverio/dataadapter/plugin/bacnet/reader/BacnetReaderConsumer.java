/*
 * Polls one data item for as long as the thread runs. Each pass reads the item's configured object
 * property from the remote device, maps it with TypeMapper and puts a timestamped Value on the
 * shared queue. It then sleeps for the item's poll time. Read errors are logged and polling
 * carries on; the loop ends on an invalid item or an interrupt.
 */
package com.evverio.dataadapter.plugin.bacnet.reader;

import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.evverio.dataadapter.plugin.bacnet.TypeMapper;
import com.evverio.dataadapter.plugin.bacnet.Value;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.bacnet4j.util.sero.ThreadUtils.UncheckedInterruptedException;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BacnetReaderConsumer implements Callable {

	private static final Logger logger = LoggerFactory.getLogger(BacnetReaderConsumer.class);

	private DataItem item;
	private ValueQueue queue;
	private LocalDevice localDevice;
	private RemoteDevice remoteDevice;

	public BacnetReaderConsumer(ValueQueue queue, LocalDevice localDevice, RemoteDevice remoteDevice,

			CompletableFuture<OpcUaClient> future, DataItem item) {
		this.queue = queue;
		this.item = item;
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
	}

	/**
	 * Read the item values
	 */
	@Override
	public Void call() throws Exception {
		logger.info(String.format("Run Thread for item: %s", item.toString()));

		do {
			try {
				if (item.isValid()) {
					readItem(item);
					// The sleep follows the read, so the first value is read immediately. An
					// interrupt here, or one set again by readItem, throws InterruptedException
					// and ends the loop.
					Thread.sleep(item.getPolltime());
				} else {
					logger.error(String.format("Invalid item configuration for: %s, check system.properties file.",
							item.toString()));
					return null;
				}
			} catch (InterruptedException e) {
				return null;
			}
		} while (true);
	}

	private void readItem(DataItem item) {
		// Ids are stored as strings and default to 0. A non-numeric value throws
		// NumberFormatException here, outside the try, and it escapes call and ends this reader.
		int object_id = Integer.valueOf((String) item.getPropertiesObject().getOrDefault("object_id", "0"));
		int object_instance = Integer.valueOf((String) item.getPropertiesObject().getOrDefault("object_instance", "0"));
		int property_id = Integer.valueOf((String) item.getPropertiesObject().getOrDefault("property_id", "0"));
		try {
			ObjectIdentifier oi = new ObjectIdentifier(ObjectType.forId(object_id), object_instance);
			Object value = TypeMapper.map(
					RequestUtils.readProperty(localDevice, remoteDevice, oi, PropertyIdentifier.forId(property_id), null));
			// The Value key is the property id as text, for example "85" for present value. Items
			// reading the same property share a key and differ only by alias and custom key.
			queue.put(new Value(String.valueOf(property_id), value, new Date().getTime(), item.getAlias(),
					item.getCustomkey()));
			logger.info(String.format("node value received: item=%s, value=%s, type: %s", String.valueOf(property_id),
					value.toString(), value.getClass()));
		} catch (InterruptedException | UncheckedInterruptedException e) {
			// ends the reader at its next sleep
			Thread.currentThread().interrupt();
		} catch (BACnetException e) {
			logger.error(String.format("Error reading dataitem: %s, Error: %s", item.toString(), e.getMessage()));
		} catch (Exception e) {
			// Mapping failures from TypeMapper land here, so an unsupported type is logged again
			// on every poll.
			logger.error(String.format("Error reading dataitem: %s, Error: %s", item.toString(), e.getMessage()));
		}
	}
}
