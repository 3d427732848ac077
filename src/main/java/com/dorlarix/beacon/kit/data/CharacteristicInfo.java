/*
 * Plain holder for one characteristic value string, stored as characteristicDate, together with
 * the service index and characteristic index that locate it, the same index pair the manager's
 * write methods take.
 */
package com.dorlarix.beacon.kit.data;

public class CharacteristicInfo {
	
	private String characteristicDate;
	private int serviceIndex;
	private int characteristicIndex;
	public String getCharacteristicDate() {
		return characteristicDate;
	}
	public void setCharacteristicDate(String characteristicDate) {
		this.characteristicDate = characteristicDate;
	}
	public int getServiceIndex() {
		return serviceIndex;
	}
	public void setServiceIndex(int serviceIndex) {
		this.serviceIndex = serviceIndex;
	}
	public int getCharacteristicIndex() {
		return characteristicIndex;
	}
	public void setCharacteristicIndex(int characteristicIndex) {
		this.characteristicIndex = characteristicIndex;
	}
	
	

}
