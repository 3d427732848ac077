/*
 * Callback for characteristic values, delivered either as a batch in a list or singly as one
 * updates.
 */
package com.dorlarix.beacon.kit.manager;

import com.dorlarix.beacon.kit.data.CharacteristicInfo;

import java.util.ArrayList;

public interface CharacteristicListener {
	
	public void onUpdateCharacteristics(ArrayList<CharacteristicInfo> info);
	public void onUpdateCharacteristic(CharacteristicInfo info);

}
