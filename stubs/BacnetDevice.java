// Stand-in for the remote BACnet/IP device that the plug-ins read and subscribe to, not a part of the plug-ins:
// BACnet4J's own LocalDevice, which answers ReadProperty and SubscribeCOV by itself. Its values are typed on
// standard input as lines "<object type> <instance> <value>": "2 1 21.5" for analog value 1, "5 2 1" for binary
// value 2 (1 active, 0 inactive). Start: BacnetDevice <device id> <bind address> <port>.
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.obj.AnalogValueObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.obj.BinaryValueObject;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BacnetDevice {

	private final LocalDevice device;

	public BacnetDevice(int deviceId, String address, int port) throws Exception {
		// Broadcast at the bind address too, so nothing is sent to 255.255.255.255.
		device = new LocalDevice(deviceId, new DefaultTransport(
				new IpNetworkBuilder().withLocalBindAddress(address).withBroadcast(address, 24).withPort(port).build()));
		device.initialize();
	}

	/**
	 * Creates the analog (2) or binary (5) value object with that present value the first time, sets it after that.
	 */
	public void set(int objectType, int instance, String value) throws Exception {
		BACnetObject object = device.getObject(new ObjectIdentifier(ObjectType.forId(objectType), instance));
		Encodable presentValue;
		if (objectType == ObjectType.binaryValue.intValue()) {
			presentValue = "1".equals(value) ? BinaryPV.active : BinaryPV.inactive;
			if (object == null) {
				new BinaryValueObject(device, instance, "bv" + instance, (BinaryPV) presentValue, false)
						.supportCovReporting();
			}
		} else if (objectType == ObjectType.analogValue.intValue()) {
			presentValue = new Real(Float.parseFloat(value));
			if (object == null) {
				new AnalogValueObject(device, instance, "av" + instance, ((Real) presentValue).floatValue(),
						EngineeringUnits.noUnits, false).supportCovReporting(0);
			}
		} else {
			throw new IllegalArgumentException("Only analog (2) and binary (5) values: " + objectType);
		}
		if (object != null) {
			object.writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		}
		System.out.println(String.format("set %s %s: %s", ObjectType.forId(objectType), instance, presentValue));
	}

	public static void main(String[] args) throws Exception {
		BacnetDevice device = new BacnetDevice(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		System.out.println(String.format("BACnet device %s on %s:%s, type lines <object type> <instance> <value>",
				args[0], args[1], args[2]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+");
			try {
				device.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
			} catch (Exception e) {
				System.out.println("Not set: " + e);
			}
		}
	}
}
