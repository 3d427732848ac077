package com.dorlarix.beacon.kit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.manager.YlwlManager;
import com.dorlarix.beacon.kit.service.UartService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, shared by the tests and the example: what Android, the phone's radio, the GPS
 * and the beacon itself do around YlwlManager, played with Robolectric's shadows.
 */
public class BeaconHost {

	public static final String BEACON_UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";
	public static final UUID CONFIG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setGpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager locationManager = (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Registers UartService's binder as Android would, then lets the manager bind it. */
	public static void startService(YlwlManager manager) {
		Intent intent = new Intent(application(), UartService.class);
		shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(application(), UartService.class),
				Robolectric.setupService(UartService.class).onBind(intent));
		manager.startService();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setRadioEnabled(boolean enabled) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
	}

	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** An advertisement as the radio hands it on: a scan of the device through the manager's callback. */
	public static void advertise(BluetoothDevice device, int rssi, byte[] scanRecord) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, scanRecord);
	}

	/** Flags, an iBeacon structure with the UUID at bytes 9..24, then the service data, padded with zeros. */
	public static byte[] scanRecord(String uuid, String serviceData) {
		String hex = "0201061AFF4C000215" + uuid + "27110001C5";
		if (!serviceData.isEmpty())
			hex += String.format("%02X16", serviceData.length() / 2 + 1) + serviceData;
		return bytes(hex, 62);
	}

	public static byte[] bytes(String hex, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < hex.length() / 2; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * The beacon's GATT profile: a configuration service whose last characteristic is write-only,
	 * then the Device Information service.
	 */
	public static BluetoothGattService[] beaconServices() {
		int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
		BluetoothGattService config = new BluetoothGattService(CONFIG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		config.addCharacteristic(characteristic(0xFFF1, readWrite, bytes(BEACON_UUID, 16)));
		config.addCharacteristic(characteristic(0xFFF2, readWrite, bytes("27110001", 4)));
		config.addCharacteristic(characteristic(0xFFF3, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
		BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		information.addCharacteristic(characteristic(0x2A24, BluetoothGattCharacteristic.PROPERTY_READ, "YB-1".getBytes(StandardCharsets.US_ASCII)));
		information.addCharacteristic(characteristic(0x2A26, BluetoothGattCharacteristic.PROPERTY_READ, "1.0.2".getBytes(StandardCharsets.US_ASCII)));
		return new BluetoothGattService[] {config, information};
	}

	private static BluetoothGattCharacteristic characteristic(int uuid, int properties, byte[] value) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
				UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid)), properties, 0);
		characteristic.setValue(value);
		return characteristic;
	}

	/** The shadow offers the discovered services in no fixed order. */
	public static int configIndex(BluetoothGatt gatt) {
		return gatt.getServices().indexOf(gatt.getService(CONFIG_SERVICE));
	}

	/** The manager connects; the beacon then offers its services and accepts the link. */
	public static BluetoothGatt connect(YlwlManager manager, BluetoothDeviceAndRssi beacon) {
		manager.connect(beacon);
		BluetoothDevice device = beacon.getBluetoothdevice();
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
		for (BluetoothGattService service : beaconServices())
			shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}
}
