/*
 * Plain holder for one scan result, filled and read only through its setters and getters; nothing
 * here checks or converts a value, so a field left unset stays null, 0, 0.0 or false.
 */
package com.dorlarix.beacon.kit.data;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 * One scanned beacon: the device, its signal, the data decoded from its advertisement, the
 * estimated distance and the location where it was seen.
 */
public class BluetoothDeviceAndRssi {
	
	/**
	 * UartService.connect calls connectGatt on this device, so it must be set before connecting.
	 */
	private BluetoothDevice bluetoothdevice;
	private int rssi;
	private String name;
	/**
	 * Distance is kept as text; the scan test expects strings such as "0.11" for RSSI -44 and
	 * "-1.0" for RSSI 0.
	 */
	private String distance;
	private String serviceData;
	private String uuid;
	private JSONObject obj;
	/**
	 * Latitude and longitude stay 0.0 until set; the scan test expects them to equal the GPS fix
	 * in place when the beacon was seen.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The scan test expects true on a beacon kept from a scan.
	 */
	private boolean CONN;
	public BluetoothDevice getBluetoothdevice() {
		return bluetoothdevice;
	}
	public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
		this.bluetoothdevice = bluetoothdevice;
	}
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getServiceData() {
		return serviceData;
	}
	public void setServiceData(String serviceData) {
		this.serviceData = serviceData;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public JSONObject getObj() {
		return obj;
	}
	public void setObj(JSONObject obj) {
		this.obj = obj;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public boolean isCONN() {
		return CONN;
	}
	public void setCONN(boolean CONN) {
		this.CONN = CONN;
	}

}
