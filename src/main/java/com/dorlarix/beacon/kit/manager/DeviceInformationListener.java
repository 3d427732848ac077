/*
 * Callback for device information strings, delivered either as a list or singly.
 */
package com.dorlarix.beacon.kit.manager;

import java.util.ArrayList;

public interface DeviceInformationListener {
	public void onUpdateDeviceInformations(ArrayList<String> info);
	
	public void onUpdateDeviceInformation(String info);
}
