/*
 * Robolectric tests of scanning: @Before sets a GPS fix, registers a listener that records new,
 * changed and kept beacons, and starts a scan, then each test feeds advertisements through the
 * adapter's single scan callback. They pin down which devices are kept, the values placed on a
 * kept beacon, and how Tools.decodeAdvData walks a record.
 */
package com.dorlarix.beacon.kit;

import static com.dorlarix.beacon.kit.BeaconHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.manager.YlwlManager;
import com.dorlarix.beacon.kit.manager.YlwlManagerListener;
import com.dorlarix.beacon.kit.tools.Tools;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YlwlManagerScanTest {

	private YlwlManager manager;
	private final ArrayList<BluetoothDeviceAndRssi> newBeacons = new ArrayList<>();
	private final ArrayList<BluetoothDeviceAndRssi> changed = new ArrayList<>();
	private ArrayList<BluetoothDeviceAndRssi> kept;

	@Before
	public void scan() {
		// The fix is in place before scanning, so kept beacons carry these coordinates.
		setGpsFix(31.23, 121.47);
		manager = YlwlManager.getInstance(application());
		manager.setYlwlManagerListener(new YlwlManagerListener() {
			public void onUpdateBeacon(ArrayList<BluetoothDeviceAndRssi> beaconslist) { kept = beaconslist; }
			public void onNewBeacon(BluetoothDeviceAndRssi bluetoothdevice) { newBeacons.add(bluetoothdevice); }
			public void onNewBeaconDataChang(BluetoothDeviceAndRssi bluetoothdevice) { changed.add(bluetoothdevice); }
		});
		manager.scanLeDevice(true);
	}

	@After
	public void unbind() {
		manager.unbindService();
	}

	@Test
	public void scanFindsAndTagsBeacon() {
		// Exactly one scan callback is registered, which advertise relies on.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
		byte[] record = scanRecord(BEACON_UUID, "F0FF0102");
		advertise(device("AA:BB:CC:DD:EE:01", "Beacon1"), -44, record);

		BluetoothDeviceAndRssi beacon = newBeacons.get(0);
		// The UUID comes from record bytes 9 to 24, formatted with dashes.
		assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", beacon.getUuid());
		assertEquals("0.11", beacon.getDistance());
		assertEquals("F0FF0102", beacon.getServiceData());
		assertTrue(beacon.isCONN());
		assertEquals(31.23, beacon.getLatitude(), 0);
		assertEquals(121.47, beacon.getLongitude(), 0);

		// Same address again: no new beacon, the same object is reported as changed, and its
		// distance is updated for RSSI -55.
		advertise(device("AA:BB:CC:DD:EE:01", "Beacon1"), -55, record);
		assertEquals(1, newBeacons.size());
		assertSame(beacon, changed.get(0));
		assertEquals("1.01", beacon.getDistance());
		assertEquals(1, kept.size());

		manager.scanLeDevice(false);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void onlyNamedF0FFDevicesAreKept() {
		// Each device lacks one condition, a name, service data starting F0FF, or any service
		// data, so none is kept.
		advertise(device("AA:BB:CC:DD:EE:02", null), -60, scanRecord(BEACON_UUID, "F0FF01"));
		advertise(device("AA:BB:CC:DD:EE:03", "Phone"), -60, scanRecord(BEACON_UUID, "0D18"));
		advertise(device("AA:BB:CC:DD:EE:04", "Plain"), -60, scanRecord(BEACON_UUID, ""));
		assertTrue(newBeacons.isEmpty());
		assertTrue(kept.isEmpty());
	}

	@Test
	public void distanceOfUnknownRssiAndShortRecord() {
		// RSSI 0 gives "-1.0"; the 15-byte record holds only bytes 9 to 14 of the UUID range,
		// expected as "223344556677" without dashes.
		advertise(device("AA:BB:CC:DD:EE:05", "Beacon5"), 0, bytes("0201060B16F0FF0011223344556677", 15));
		assertEquals("-1.0", newBeacons.get(0).getDistance());
		assertEquals("223344556677", newBeacons.get(0).getUuid());
	}

	@Test
	public void decodeAdvData() throws Exception {
		// At index 9 the padding's zero length stops the walk, yet advData still includes the
		// three zero bytes.
		JSONObject padded = Tools.decodeAdvData(bytes("02010605160D18AABB", 12));
		assertEquals("0D18AABB", padded.getString("serviceData"));
		assertEquals("02010605160D18AABB000000", padded.getString("advData"));
		// Without a type 0x16 structure, serviceData is empty.
		JSONObject none = Tools.decodeAdvData(bytes("020106", 3));
		assertEquals("", none.getString("serviceData"));
		assertEquals("020106", none.getString("advData"));
	}
}
