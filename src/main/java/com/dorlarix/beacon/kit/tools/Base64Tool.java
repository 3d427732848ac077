package com.dorlarix.beacon.kit.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns the text of a beacon setting into the Base64 value that UartService.write_uuid writes.
 */
public class Base64Tool {

	public static String HexToBase64(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String ASCIIToBase64(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
	}

	/**
	 * The decimal number s as uppercase hex, left-padded with zeros to len digits.
	 */
	public static String toHextoUpperCase(String s, int len) {
		return String.format("%0" + len + "X", Long.parseLong(s));
	}

	/** A major or minor, two bytes. */
	public static String toHex(String s) {
		return toHextoUpperCase(s, 4);
	}

	/** A series number, four bytes. */
	public static String toHex4(String s) {
		return toHextoUpperCase(s, 8);
	}

	/** A signed dBm as its one byte in two's complement, so "-59" gives "C5". */
	public static String toHexMeasuredPower(String s) {
		return toHextoUpperCase(String.valueOf(Integer.parseInt(s) & 0xFF), 2);
	}
}
