/*
 * Robolectric tests that drive YlwlManager through BeaconHost's simulated radio and beacon:
 * binding the service, the automatic characteristic reads after connecting, the Device Information
 * read, closing and unbinding, refusing to connect, and every write method landing bytes on the
 * beacon. The listeners record into shared fields, so listen must run before connect for the reads
 * to be captured. Each test unbinds in @After, and the close test shows that unbinding lets
 * getInstance build a new manager.
 */
package com.dorlarix.beacon.kit;

import static com.dorlarix.beacon.kit.BeaconHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.data.CharacteristicInfo;
import com.dorlarix.beacon.kit.manager.CharacteristicListener;
import com.dorlarix.beacon.kit.manager.DeviceInformationListener;
import com.dorlarix.beacon.kit.manager.YlwlManager;
import com.dorlarix.beacon.kit.service.UartService;
import com.dorlarix.beacon.kit.tools.Base64Tool;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class YlwlManagerConnectionTest {

	private YlwlManager manager;
	private final BluetoothDeviceAndRssi beacon = new BluetoothDeviceAndRssi();
	/**
	 * Every single-item callback in arrival order; characteristic entries read
	 * "service/characteristic hex".
	 */
	private final ArrayList<String> values = new ArrayList<>();
	private ArrayList<CharacteristicInfo> characteristics;
	private ArrayList<String> informations;

	@Before
	public void bind() {
		manager = YlwlManager.getInstance(application());
		beacon.setBluetoothdevice(device("AA:BB:CC:DD:EE:01", "Beacon1"));
	}

	@After
	public void unbind() {
		manager.unbindService();
	}

	private void listen() {
		manager.setCharacteristicListener(new CharacteristicListener() {
			public void onUpdateCharacteristics(ArrayList<CharacteristicInfo> info) { characteristics = info; }
			public void onUpdateCharacteristic(CharacteristicInfo info) {
				values.add(info.getServiceIndex() + "/" + info.getCharacteristicIndex() + " " + info.getCharacteristicDate());
			}
		});
		manager.setDeviceInformationListener(new DeviceInformationListener() {
			public void onUpdateDeviceInformations(ArrayList<String> info) { informations = info; }
			public void onUpdateDeviceInformation(String info) { values.add(info); }
		});
	}

	@Test
	public void startServiceBindsAndInitializes() {
		startService(manager);
		assertNotNull(YlwlManager.mService);
		// connect only needs an adapter and a device to return true; it doesn't wait for the link.
		assertTrue(YlwlManager.mService.connect(beacon));
		setRadioEnabled(true);
		assertTrue(manager.isBluetoothEnabled());
		setRadioEnabled(false);
		assertFalse(manager.isBluetoothEnabled());
	}

	@Test
	public void connectReadsReadableCharacteristics() {
		startService(manager);
		listen();
		// The expected entries use whatever position the configuration service actually got.
		int config = configIndex(connect(manager, beacon));
		// Only FFF1 and FFF2 appear: the write-only FFF3 is never queued, and Device Information
		// isn't read on connect.
		assertEquals(Arrays.asList(config + "/0 " + BEACON_UUID, config + "/1 27110001"), values);
		// The batch holds the same two reads, the second at characteristic index 1.
		assertEquals(2, characteristics.size());
		assertEquals(1, characteristics.get(1).getCharacteristicIndex());
	}

	@Test
	public void readValueSysReadsDeviceInformation() {
		startService(manager);
		listen();
		connect(manager, beacon);
		// Drops the entries from the reads done on connect, so only Device Information is
		// compared.
		values.clear();
		manager.readValueSys();
		assertEquals(Arrays.asList("YB-1", "1.0.2"), values);
		// The batch list equals the items in order, so onUpdateDeviceInformations receives the
		// whole round.
		assertEquals(values, informations);
	}

	@Test
	public void closeAndUnbindEndTheLink() {
		startService(manager);
		listen();
		UartService service = YlwlManager.mService;
		BluetoothGatt gatt = connect(manager, beacon);
		manager.close();
		assertTrue(shadowOf(gatt).isClosed());
		manager.unbindService();
		assertNull(YlwlManager.mService);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The left argument is evaluated before the assignment, so this checks that unbinding
		// dropped the singleton and getInstance built a new one; the field then holds the new
		// manager for @After.
		assertNotSame(manager, manager = YlwlManager.getInstance(application()));
	}

	@Test
	public void connectFailsWithoutBluetoothOrDevice() {
		// The flag is static, so it is restored before rebinding; otherwise the second half and
		// later tests would run without Bluetooth.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startService(manager);
		assertFalse(manager.connect(beacon));
		manager.unbindService();
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		manager = YlwlManager.getInstance(application());
		startService(manager);
		assertFalse(manager.connect(null));
	}

	@Test
	public void writesLandTheBytesOnTheBeacon() {
		startService(manager);
		listen();
		BluetoothGatt gatt = connect(manager, beacon);
		// Each row gives text, characteristic index and expected bytes: 10001 is 0x2711, -59 is
		// 0xC5 in two's complement, 305419896 is 0x12345678, and reset writes the ASCII byte 0x31
		// for "1".
		assertWrites(gatt, manager::write_uuid, BEACON_UUID, 0, BEACON_UUID);
		assertWrites(gatt, manager::write_majorminor, "10001", 1, "2711");
		assertWrites(gatt, manager::write_measured_power, "-59", 2, "C5");
		assertWrites(gatt, manager::write_series_number, "305419896", 0, "12345678");
		assertWrites(gatt, manager::write_beacon_name, "Beacon1", 1, "426561636F6E31");
		assertWrites(gatt, manager::write_transimssionpower, "5", 2, "05");
		assertWrites(gatt, manager::write_BroadCastingInterval, "10", 0, "0A");
		assertWrites(gatt, manager::write_connect_mode, "1", 1, "01");
		assertWrites(gatt, manager::reset_beacon, "1", 2, "31");
		assertWrites(gatt, manager::changpassword, "654321", 0, "363534333231");
	}

	interface Write {
		void run(String s, int serviceIndex, int characteristicIndex);
	}

	/**
	 * Checks both the bytes the shadow saw written and the value left on the characteristic.
	 */
	private void assertWrites(BluetoothGatt gatt, Write write, String text, int characteristic, String hex) {
		int service = configIndex(gatt);
		write.run(text, service, characteristic);
		// The length is exactly hex.length()/2, so bytes adds no zero padding.
		byte[] expected = bytes(hex, hex.length() / 2);
		assertArrayEquals(expected, shadowOf(gatt).getLatestWrittenBytes());
		assertArrayEquals(expected, gatt.getServices().get(service).getCharacteristics().get(characteristic).getValue());
	}

	@Test
	public void conversionEdges() {
		// Zero pads to the full width, and -1 masks to the single byte FF.
		assertEquals("0000", Base64Tool.toHex("0"));
		assertEquals("00000001", Base64Tool.toHex4("1"));
		assertEquals("FF", Base64Tool.toHexMeasuredPower("-1"));
	}
}
