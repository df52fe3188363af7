/*
 * String helpers for logging: an exception's stack trace as text, and bytes as lowercase hex.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
	public static String exceptionStack(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public static String hexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		// Two digits per byte, with negative bytes shown as unsigned: 0x0A, 0xFF give "0aff". An
		// empty array gives an empty string.
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
