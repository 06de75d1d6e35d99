// In the default package beside the device stand-in, stubs/BacnetDevice.java.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evverio.dataadapter.client.IPlugin;
import com.evverio.dataadapter.client.ValueQueue;
import com.evverio.dataadapter.config.dao.DataItem;
import com.evverio.dataadapter.plugin.bacnet.Value;
import com.evverio.dataadapter.plugin.bacnet.reader.BacnetReaderClient;
import com.evverio.dataadapter.plugin.bacnet.reader.BacnetReaderConsumer;
import com.evverio.dataadapter.plugin.bacnet.subscription.BacnetSubscriptionClient;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The plug-ins as DataAdapter joins them, against the device stand-in on 127.0.0.1; each test on its own ports.
 */
public class BacnetClientTest {

	@Test
	public void readerPollsEachValidItem() throws Exception {
		// The device listens on 47901 and holds analog value 1 at 21.5 and binary value 2 active.
		BacnetDevice device = new BacnetDevice(1234, "127.0.0.1", 47901);
		device.set(2, 1, "21.5");
		device.set(5, 2, "1");
		// item 3 reads analog value 1 too, but its polltime is not positive
		DataItem invalid = new DataItem(3, "alias3", "key3", 0, properties(2, 1));
		ValueQueue queue = new ValueQueue();
		// The plug-in binds 47902 and reads from the device on 47901. Item 3 must give no value,
		// so exactly two distinct values are expected.
		ExecutorService executor = start(new BacnetReaderClient(), queue, 47902, 47901, item(1, 2, 1), item(2, 5, 2),
				invalid);
		try {
			// The reader reports id 85, the property id from the item properties, and maps binary
			// 1 to true. The extra second in receive gives a value for item 3 time to arrive and
			// fail the comparison.
			assertEquals(set(value(85, 21.5, 1), value(85, true, 2)), receive(queue, 2));
		} finally {
			executor.shutdownNow();
		}
		// stopping the plug-in ends its readers and releases its local device
		assertReleased(47902);
		// Scans the stack frames of every live thread. None may still run BacnetReaderConsumer
		// code after shutdownNow.
		assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().equals(BacnetReaderConsumer.class.getName())));
	}

	@Test
	public void subscriptionPutsEachChange() throws Exception {
		BacnetDevice device = new BacnetDevice(1234, "127.0.0.1", 47903);
		device.set(2, 1, "21.5");
		device.set(5, 2, "1");
		ValueQueue queue = new ValueQueue();
		ExecutorService executor = start(new BacnetSubscriptionClient(), queue, 47904, 47903, item(1, 2, 1),
				item(2, 5, 2));
		try {
			// a new subscription first reports the values as they are
			assertEquals(set(value(1, 21.5, 1), value(2, true, 2)), receive(queue, 2));
			// Both new present values differ from the first ones, so receive counts them as two
			// new distinct texts.
			device.set(2, 1, "22.5");
			device.set(5, 2, "0");
			assertEquals(set(value(1, 22.5, 1), value(2, false, 2)), receive(queue, 2));
		} finally {
			executor.shutdownNow();
		}
		assertReleased(47904);
	}

	/**
	 * With no device on 47906, call must end with BACnet4J's timeout exception and still free
	 * local port 47905.
	 */
	@Test(expected = BACnetTimeoutException.class)
	public void callEndsWhenNoDeviceAnswers() throws Exception {
		try {
			new BacnetReaderClient().init(new ValueQueue(), Arrays.asList(item(1, 2, 1)), client(47905, 47906)).call();
		} finally {
			assertReleased(47905);
		}
	}

	/**
	 * Binding the port again proves the plug-in closed its socket. The half second gives its
	 * shutdown time to finish, and a port still bound makes the DatagramSocket constructor throw.
	 */
	private static void assertReleased(int localPort) throws Exception {
		Thread.sleep(500);
		new DatagramSocket(localPort, InetAddress.getByName("127.0.0.1")).close();
	}

	/**
	 * Runs the initialised plug-in on its own thread. Calling shutdownNow on the returned executor
	 * interrupts call, and that is how the tests stop a plug-in.
	 */
	private static ExecutorService start(IPlugin plugin, ValueQueue queue, int localPort, int remotePort,
			DataItem... items) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(plugin.init(queue, Arrays.asList(items), client(localPort, remotePort)));
		return executor;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject client(int localPort, int remotePort) {
		JSONObject properties = new JSONObject();
		properties.put("localdevice_bindaddress", "127.0.0.1");
		properties.put("localdevice_broadcast", "127.0.0.1");
		properties.put("localdevice_port", String.valueOf(localPort));
		properties.put("remotedevice_id", "1234");
		properties.put("remotedevice_host", "127.0.0.1");
		properties.put("remotedevice_port", String.valueOf(remotePort));
		return properties;
	}

	/**
	 * A valid item reading property 85 of one object with polltime 100. Its alias and custom key
	 * follow the internal key: item(2, 5, 2) gives alias2 and key2.
	 */
	private static DataItem item(int internalkey, int objectType, int instance) {
		return new DataItem(internalkey, "alias" + internalkey, "key" + internalkey, 100,
				properties(objectType, instance));
	}

	/**
	 * Every number is written as a JSON string: properties(2, 1) gives object_id "2",
	 * object_instance "1" and property_id "85".
	 */
	private static String properties(int objectType, int instance) {
		return String.format("{\"object_id\":\"%s\",\"object_instance\":\"%s\",\"property_id\":\"85\"}", objectType,
				instance);
	}

	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/**
	 * The expected Value text without its timestamp field, in the form receive leaves after
	 * stripping it: value(85, true, 2) gives id=85, value=true, alias=alias2, customkey=key2.
	 */
	private static String value(Object id, Object value, int internalkey) {
		return String.format("Value [id=%s, value=%s, alias=alias%s, customkey=key%s]", id, value, internalkey,
				internalkey);
	}

	/**
	 * The different values, without timestamps, that arrive until there are as many as expected, and a second after.
	 */
	private static Set<String> receive(ValueQueue queue, int expected) throws InterruptedException {
		Set<String> received = new HashSet<>();
		// Polls for up to 10 s. When the set first reaches the expected size, the deadline moves
		// to one second later. Repeats after that change nothing, but any further distinct value
		// still enters the set.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			Value value = queue.poll(100, TimeUnit.MILLISECONDS);
			// Stripping the timestamp makes repeated polls of an unchanged value collapse into one
			// entry.
			if (value != null && received.add(value.toString().replaceAll("timestamp=\\d+, ", ""))
					&& received.size() == expected) {
				end = System.currentTimeMillis() + 1000;
			}
		}
		return received;
	}
}
