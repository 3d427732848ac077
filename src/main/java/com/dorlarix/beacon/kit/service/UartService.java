/*
 * Holds one GATT link and reads characteristics strictly one at a time. connect opens the link;
 * the callback discovers services once connected and then reads every readable characteristic
 * outside Device Information through a shared queue, with each completed read starting the next.
 * readValueSys refills the same queue for either group, and readingSys tells the callback and
 * readNext which listener to notify. initialize must succeed before connect, and both listeners
 * must be set before any read completes, because the callback calls them directly.
 */
package com.dorlarix.beacon.kit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.data.CharacteristicInfo;
import com.dorlarix.beacon.kit.manager.CharacteristicListener;
import com.dorlarix.beacon.kit.manager.DeviceInformationListener;
import com.dorlarix.beacon.kit.tools.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to one beacon: it reads the beacon's characteristics
 * and device information and writes its settings.
 */
public class UartService extends Service {

	/**
	 * The 16-bit Device Information service 0x180A in the Bluetooth base UUID; readValueSys splits
	 * services by equality with it.
	 */
	private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private CharacteristicListener characteristiclistener;
	private DeviceInformationListener deviceinformationlistener;
	/** The readable characteristics still to read, and whether they are device information. */
	private final LinkedList<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>();
	/**
	 * True while the queue holds Device Information reads; it selects the list and listener in
	 * onCharacteristicRead and readNext.
	 */
	private boolean readingSys;
	/**
	 * Results of the current round; readValueSys clears both, and readNext hands out copies when
	 * the queue empties.
	 */
	private final ArrayList<CharacteristicInfo> characteristics = new ArrayList<CharacteristicInfo>();
	private final ArrayList<String> deviceInformations = new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
			return false;
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(BluetoothDeviceAndRssi device) {
		if (mBluetoothAdapter == null || device == null)
			return false;
		// autoConnect false requests a direct connection; the returned GATT becomes the one every
		// later read, write and close uses.
		mBluetoothGatt = device.getBluetoothdevice().connectGatt(this, false, mGattCallback);
		return true;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the connected state is acted on; other states start nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// After a successful discovery the configuration characteristics are read; a failed
			// discovery starts no reads.
			if (status == BluetoothGatt.GATT_SUCCESS)
				readValueSys(false);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			if (readingSys) {
				String info = new String(value, StandardCharsets.UTF_8);
				deviceInformations.add(info);
				deviceinformationlistener.onUpdateDeviceInformation(info);
			} else {
				BluetoothGattService service = characteristic.getService();
				CharacteristicInfo info = new CharacteristicInfo();
				info.setCharacteristicDate(Tools.toHexString(value, 0, value.length));
				// Both indices are positions in gatt.getServices() and in the service's
				// characteristic list, the same coordinates write_uuid uses to find the
				// characteristic again; the second configuration characteristic reports index 1.
				info.setServiceIndex(gatt.getServices().indexOf(service));
				info.setCharacteristicIndex(service.getCharacteristics().indexOf(characteristic));
				characteristics.add(info);
				characteristiclistener.onUpdateCharacteristic(info);
			}
			// Chaining here keeps one read outstanding at a time; Android's GATT client takes one
			// pending operation, so reading everything at once would fail.
			readNext();
		}
	};

	/**
	 * Reads the readable characteristics one at a time: with sys true those of the Device
	 * Information service, else those of every other service.
	 */
	public void readValueSys(boolean sys) {
		readingSys = sys;
		readQueue.clear();
		characteristics.clear();
		deviceInformations.clear();
		for (BluetoothGattService service : mBluetoothGatt.getServices()) {
			// Comparing the equality with sys keeps the Device Information service when sys is
			// true and all other services when false.
			if (service.getUuid().equals(DEVICE_INFORMATION_SERVICE) != sys)
				continue;
			// In the test profile the configuration service has FFF1 and FFF2 readable and FFF3
			// write-only, so two reads are queued.
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
					readQueue.add(characteristic);
		}
		readNext();
	}

	private void readNext() {
		// poll removes the head, so each queued characteristic is read once; an empty queue
		// reports the finished round as a copy, which a later clear leaves intact.
		if (!readQueue.isEmpty())
			mBluetoothGatt.readCharacteristic(readQueue.poll());
		else if (readingSys)
			deviceinformationlistener.onUpdateDeviceInformations(new ArrayList<String>(deviceInformations));
		else
			characteristiclistener.onUpdateCharacteristics(new ArrayList<CharacteristicInfo>(characteristics));
	}

	public void write_uuid(String base64, int serviceIndex, int characteristicIndex) {
		// Indices must match the current getServices order; an index out of range throws
		// IndexOutOfBoundsException.
		BluetoothGattCharacteristic characteristic = mBluetoothGatt.getServices().get(serviceIndex)
				.getCharacteristics().get(characteristicIndex);
		// Base64.DEFAULT decoding turns "JxE=" into the bytes 0x27 0x11.
		characteristic.setValue(Base64.decode(base64, Base64.DEFAULT));
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void close() {
		if (mBluetoothGatt == null)
			return;
		mBluetoothGatt.close();
		// Nulling makes a second close return early; a later read or write needs a new connect
		// first.
		mBluetoothGatt = null;
	}

	public void setCharacteristicListener(CharacteristicListener lis) {
		characteristiclistener = lis;
	}

	public void setDeviceInformationListener(DeviceInformationListener lis) {
		deviceinformationlistener = lis;
	}
}
