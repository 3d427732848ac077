/*
 * Runs the kit end to end on BeaconHost's simulated host: binds the service, feeds three
 * advertisements to a scan, connects to the beacon the listener captured, reads device
 * information, writes two settings and releases the link, printing each step. Order matters:
 * onNewBeacon sets found during the scan and connect uses it, and the characteristic listener is
 * set before connect because reading starts as soon as services are discovered.
 */
package com.dorlarix.beacon.kit.example;

import static com.dorlarix.beacon.kit.BeaconHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.data.CharacteristicInfo;
import com.dorlarix.beacon.kit.manager.CharacteristicListener;
import com.dorlarix.beacon.kit.manager.DeviceInformationListener;
import com.dorlarix.beacon.kit.manager.YlwlManager;
import com.dorlarix.beacon.kit.manager.YlwlManagerListener;
import com.dorlarix.beacon.kit.tools.Tools;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app that uses the kit, with Robolectric as its Android host: it scans, connects to the
 * beacon it found, reads it, writes two settings and lets go. It prints; the tests assert.
 * Run it with: mvn -q test -Dtest=BeaconKitExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconKitExample {

	/**
	 * Set by onNewBeacon; it stays null if no advertisement is kept, and connect then fails.
	 */
	private BluetoothDeviceAndRssi found;

	@Test
	public void run() {
		setGpsFix(31.23, 121.47);
		YlwlManager manager = YlwlManager.getInstance(application());
		setRadioEnabled(true);
		startService(manager);
		System.out.println("Bluetooth enabled: " + manager.isBluetoothEnabled());

		manager.setYlwlManagerListener(new YlwlManagerListener() {
			public void onUpdateBeacon(ArrayList<BluetoothDeviceAndRssi> beaconslist) {
				System.out.println("beacons kept: " + beaconslist.size());
			}
			public void onNewBeacon(BluetoothDeviceAndRssi beacon) {
				found = beacon;
				System.out.println("new beacon " + beacon.getName() + " uuid " + beacon.getUuid() + " distance "
						+ beacon.getDistance() + " m at " + beacon.getLatitude() + "," + beacon.getLongitude());
			}
			public void onNewBeaconDataChang(BluetoothDeviceAndRssi beacon) {
				System.out.println("beacon " + beacon.getName() + " again, distance " + beacon.getDistance() + " m");
			}
		});
		manager.scanLeDevice(true);
		advertise(device("AA:BB:CC:DD:EE:01", "Beacon1"), -50, scanRecord(BEACON_UUID, "F0FF0102"));
		// Headset has no service data, so it is not reported; the second Beacon1 advertisement
		// goes to onNewBeaconDataChang.
		advertise(device("AA:BB:CC:DD:EE:02", "Headset"), -70, scanRecord(BEACON_UUID, ""));
		advertise(device("AA:BB:CC:DD:EE:01", "Beacon1"), -60, scanRecord(BEACON_UUID, "F0FF0102"));
		manager.scanLeDevice(false);

		manager.setCharacteristicListener(new CharacteristicListener() {
			public void onUpdateCharacteristics(ArrayList<CharacteristicInfo> info) {
				System.out.println("characteristics read: " + info.size());
			}
			public void onUpdateCharacteristic(CharacteristicInfo info) {
				System.out.println("characteristic " + info.getServiceIndex() + "/" + info.getCharacteristicIndex() + ": " + info.getCharacteristicDate());
			}
		});
		BluetoothGatt gatt = connect(manager, found);

		// Set after connect, since only readValueSys uses this listener.
		manager.setDeviceInformationListener(new DeviceInformationListener() {
			public void onUpdateDeviceInformations(ArrayList<String> info) {
				System.out.println("device information: " + info);
			}
			public void onUpdateDeviceInformation(String info) {
				System.out.println("device information item: " + info);
			}
		});
		manager.readValueSys();

		int config = configIndex(gatt);
		// 10001 written to FFF2 prints 2711.
		manager.write_majorminor("10001", config, 1);
		System.out.println("write_majorminor 10001 wrote " + written(gatt));
		// The name prints as its ASCII bytes 426561636F6E31.
		manager.write_beacon_name("Beacon1", config, 1);
		System.out.println("write_beacon_name Beacon1 wrote " + written(gatt));

		// close ends the GATT link first; unbindService then releases the service and the
		// singleton.
		manager.close();
		manager.unbindService();
		System.out.println("closed and unbound");
	}

	private static String written(BluetoothGatt gatt) {
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		return Tools.toHexString(bytes, 0, bytes.length);
	}
}
