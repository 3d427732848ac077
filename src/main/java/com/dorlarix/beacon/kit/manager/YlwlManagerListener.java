/*
 * Scan callbacks from YlwlManager: the full beacon list after each result, each newly admitted
 * beacon, and each refreshed known beacon.
 */
package com.dorlarix.beacon.kit.manager;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;

import java.util.ArrayList;

public interface YlwlManagerListener {

    public void onUpdateBeacon(ArrayList<BluetoothDeviceAndRssi> beaconslist);
    public void onNewBeacon(BluetoothDeviceAndRssi bluetoothdevice);
    public void onNewBeaconDataChang(BluetoothDeviceAndRssi bluetoothdevice);
  
}
