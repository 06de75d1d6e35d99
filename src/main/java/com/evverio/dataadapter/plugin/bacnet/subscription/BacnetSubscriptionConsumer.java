/*
 * Subscribes to change-of-value notifications for each data item and forwards them to the queue.
 * run registers a SubscriptionListener on the local device's event handler, then sends one
 * SubscribeCOV request per item. Each request uses the item's internal key as its subscriber
 * process identifier. The listener uses that number to match a notification back to its item.
 */
package com.evverio.dataadapter.plugin.bacnet.subscription;

import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.evverio.dataadapter.plugin.bacnet.TypeMapper;
import com.evverio.dataadapter.plugin.bacnet.Value;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BacnetSubscriptionConsumer {

	private static final Logger logger = LoggerFactory.getLogger(BacnetSubscriptionConsumer.class);

	private LocalDevice localDevice;
	private RemoteDevice remoteDevice;
	private CompletableFuture<?> future;
	private ValueQueue queue;

	public void run(LocalDevice localDevice, RemoteDevice remoteDevice,
			CompletableFuture<BacnetSubscriptionConsumer> future, ValueQueue queue, List<DataItem> items) throws Exception {

		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		this.future = future;
		this.queue = queue;

		// The listener is registered before any request is sent, so a notification that arrives as
		// soon as a subscription is accepted is not missed.
		localDevice.getEventHandler().addListener(new SubscriptionListener(queue, items));
		
		if (items != null) {
			items.forEach(i-> {
				createSubscription(i);
			});
		}
	}



	private void createSubscription(DataItem item) {
		logger.debug(String.format("Create subscription for item: %s", item.toString()));
		// Only object type and instance are needed here; the listener later picks the present
		// value out of each notification.
		int object_id = Integer.valueOf((String) item.getPropertiesObject().getOrDefault("object_id", "0"));
		int object_instance = Integer.valueOf((String) item.getPropertiesObject().getOrDefault("object_instance", "0"));
		ObjectIdentifier oi = new ObjectIdentifier(ObjectType.forId(object_id), object_instance);
		try {
			// Support is read from the remote device's services-supported information. Without it
			// the item is logged and left unsubscribed.
			if (remoteDevice.getServicesSupported().isSubscribeCov()) {
				// The item's internal key serves as subscriber process identifier.
				SubscribeCOVRequest req = new SubscribeCOVRequest(new UnsignedInteger(item.getInternalkey()), oi,
						com.serotonin.bacnet4j.type.primitive.Boolean.TRUE, new UnsignedInteger(0));
				// The request asks for confirmed notifications with lifetime 0, which BACnet
				// treats as indefinite. The send's outcome is not awaited here.
				localDevice.send(remoteDevice, req);
				
			} else {
				logger.error("Remote device does not support SubscribeCov");
			}
		} catch (Exception e) {
			// Errors are caught per item, so one failed subscription does not stop the rest.
			e.printStackTrace();
			logger.error(String.format("Error creating subscription for item: %s", item.toString()));
		}
	}
	
    /**
     * One listener serves all items and receives the local device's COV notifications.
     */
    static class SubscriptionListener extends DeviceEventAdapter {
    	
    	private ValueQueue queue;
    	private List<DataItem> items;
    	
    	protected SubscriptionListener(ValueQueue queue, List<DataItem> items) {
    		this.queue = queue;
    		this.items = items;
		}

		@Override
        public void covNotificationReceived(final UnsignedInteger subscriberProcessIdentifier,
                final ObjectIdentifier initiatingDeviceIdentifier, final ObjectIdentifier monitoredObjectIdentifier,
                final UnsignedInteger timeRemaining, final SequenceOf<PropertyValue> listOfValues) {
            logger.debug("Received COV notification: " + listOfValues);
            
            if (listOfValues != null) {
                // Only the first present value of the notification is forwarded.
                for (PropertyValue value:listOfValues) {
                	if(value.getPropertyIdentifier().intValue() != PropertyIdentifier.presentValue.intValue()) {
                		continue;
                	}
                	for (DataItem item:this.items) {
                		// Every item with the matching internal key gets its own Value, so
                		// duplicate keys give duplicate queue entries.
                		if (item.getInternalkey() == subscriberProcessIdentifier.intValue()) {
		                	try {
		                		// Unlike the polling reader, the Value key is the subscriber
		                		// process id; internal key 7 gives "7".
		                		queue.put(new Value(String.valueOf(subscriberProcessIdentifier.intValue()), TypeMapper.map(value.getValue()), new Date().getTime(), item.getAlias(), item.getCustomkey()));
							} catch (Exception e) {
								// An unsupported type from TypeMapper is logged and the
								// notification is dropped for that item.
								logger.error("Error puting received data to queue: " + listOfValues);
							}
                		}
                	}
                	break;
                }
            }
        };
    }
}
