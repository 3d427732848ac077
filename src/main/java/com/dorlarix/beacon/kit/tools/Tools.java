package com.dorlarix.beacon.kit.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for scan results: decoding an advertising record and filling a JSONObject.
 */
public class Tools {

	/**
	 * Returns "advData", the whole record as uppercase hex, and "serviceData", the data of its
	 * Service Data structure (type 0x16) as uppercase hex, or "" when it has none. The structures
	 * are walked until a zero length or the end of the record.
	 */
	public static JSONObject decodeAdvData(byte[] scanRecord) {
		JSONObject obj = new JSONObject();
		String serviceData = "";
		int i = 0;
		while (i < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			int end = Math.min(i + 1 + length, scanRecord.length);
			if (i + 1 < end && scanRecord[i + 1] == 0x16)
				serviceData = toHexString(scanRecord, i + 2, end);
			i = end;
		}
		addProperty(obj, "advData", toHexString(scanRecord, 0, scanRecord.length));
		addProperty(obj, "serviceData", serviceData);
		return obj;
	}

	public static void addProperty(JSONObject obj, String key, Object value) {
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String toHexString(byte[] bytes, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(String.format("%02X", bytes[i]));
		return sb.toString();
	}
}
