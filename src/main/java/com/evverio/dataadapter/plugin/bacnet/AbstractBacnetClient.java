/*
 * Sets up the BACnet/IP side shared by the polling and subscription plugins. Subclasses fill the
 * protected fields in init, then call getLocalDevice to open a local device on the network and
 * pass that device to getRemoteDevice to bind the configured peer. Every setting is read from the
 * properties as a string and parsed, with a default where one exists. The local device must exist
 * first, because the remote device is built on it and discovery runs through it.
 */
package com.evverio.dataadapter.plugin.bacnet;

import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.enums.MaxApduLength;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.util.DiscoveryUtils;

import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractBacnetClient {

	private static final Logger logger = LoggerFactory.getLogger(AbstractBacnetClient.class);

	protected ValueQueue queue;
	protected List<DataItem> items;
	/**
	 * The configuration map. Values are cast to String before parsing, so a setting stored as a
	 * JSON number rather than a quoted string fails the cast.
	 */
	protected JSONObject properties;

	/**
	 * Returns an initialized local device, or null after logging any failure such as a bad number
	 * or a bind error. Callers must test the result for null.
	 */
	protected LocalDevice getLocalDevice(int deviceId) {
		try {
			// Create local bacnet device:
			int port = Integer.valueOf((String) this.properties.getOrDefault("localdevice_port", "47808"));
			int networknumber = Integer
					.valueOf((String) this.properties.getOrDefault("localdevice_networknumber", "0"));
			String localbindaddress = (String) this.properties.getOrDefault("localdevice_bindaddress", "0.0.0.0");
			String broadcastaddress = (String) this.properties.getOrDefault("localdevice_broadcast", "255.255.255.255");
			// The broadcast address is always paired with a fixed 24-bit network prefix, whatever
			// address is configured.
			LocalDevice ld = new LocalDevice(deviceId,
					new DefaultTransport(new IpNetworkBuilder().withLocalBindAddress(localbindaddress)
							.withBroadcast(broadcastaddress, 24).withPort(port).withLocalNetworkNumber(networknumber).build()));
			ld.initialize();
			logger.debug(String.format("Send broadcast message"));
			// Once initialize has opened the transport, this announces the new device with an I-Am
			// broadcast on the configured network number and port (by default 47808, the standard
			// BACnet/IP port).
			ld.send(IpNetworkUtils.toAddress(networknumber, broadcastaddress, port), ld.getIAm());
			logger.debug(String.format("Local Device %s successfully initialized", ld.toString()));
			return ld;
		} catch (Exception e) {
			logger.error(String.format("Error initializing local bacnet device: %s", e.getMessage()), e);
			return null;
		}
	}

	/**
	 * Unlike getLocalDevice, this logs a failure and rethrows it instead of returning null.
	 * remotedevice_id and remotedevice_host have no default, so both must be configured.
	 */
	protected RemoteDevice getRemoteDevice(LocalDevice localDevice) throws Exception {
		try {
			RemoteDevice rd = null;
			int device_id = Integer.valueOf((String) this.properties.getOrDefault("remotedevice_id", null));
			String host = (String) this.properties.getOrDefault("remotedevice_host", null);
			int device_port = Integer.valueOf((String) this.properties.getOrDefault("remotedevice_port", "47808"));
			int networknumber = Integer
					.valueOf((String) this.properties.getOrDefault("remotedevice_networknumber", "0"));
			rd = new RemoteDevice(localDevice, device_id, IpNetworkUtils.toAddress(networknumber, host, device_port));
			// Max APDU and no-segmentation are preset before discovery, which then requests the
			// remote's extended device information through the local device.
			rd.setDeviceProperty(PropertyIdentifier.maxApduLengthAccepted, MaxApduLength.UP_TO_1476.getMaxLength());
			rd.setDeviceProperty(PropertyIdentifier.segmentationSupported, Segmentation.noSegmentation);
			DiscoveryUtils.getExtendedDeviceInformation(localDevice, rd);
			logger.debug(String.format("Remote Device %s successfully initialized", rd.toString()));
			return rd;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(String.format("Error initializing bacnet remote device: %s", e.getMessage()));
			throw e;
		}
	}

}
