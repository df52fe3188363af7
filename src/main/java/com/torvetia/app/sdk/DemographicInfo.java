/*
 * Each instance holds a device id, read from the preference store or made there once, and the
 * instance number Logger assigned. Static helpers give the process-wide counter for unique ids,
 * the time, and the truth test used for configuration flags. The per-instance methods derive ids
 * from the device id and compare JSON values deeply.
 */
package com.torvetia.app.sdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/** The identities of one SDK instance on this device, and the JSON helpers the SDK shares. */
class DemographicInfo {
	/**
	 * One counter shared by the whole process. Task thread names, tracer names and processor ids
	 * all draw from it, so no two of them match.
	 */
	private static final AtomicLong counter = new AtomicLong();
	private static final SecureRandom random = new SecureRandom();
	/** The meter version last reported to the app. */
	private static volatile String meterVersion = Logger.getMeterVersion();

	private final String deviceId;
	private final int instanceNumber;

	/** The device id is made once and kept in the preference store, so it survives restarts. */
	DemographicInfo(PreferenceStore prefs, int instanceNumber) {
		// Unlike Logger's keys, this key carries no app id, so every instance using this store
		// shares one device id.
		String id = prefs.get("sdk_deviceId", null);
		if (null == id) {
			id = UUID.randomUUID().toString();
			prefs.put("sdk_deviceId", id);
		}
		this.deviceId = id;
		this.instanceNumber = instanceNumber;
	}

	static void setMeterVersion(String version) {
		meterVersion = version;
	}

	static long uniqueId() {
		return counter.incrementAndGet();
	}

	/** Event time in milliseconds. */
	static long currentTime() {
		return System.currentTimeMillis();
	}

	static boolean isTrue(String value) {
		// Example: "TRUE", "1" and "Yes" are true; "on", "" and null are false.
		return null != value && (value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes"));
	}

	int getInstanceNumber() {
		return instanceNumber;
	}

	String getDeviceId() {
		return deviceId;
	}

	/** SHA-256 of the device id, in hex: identifies the device without giving its id away. */
	String getDemographicId() {
		try {
			StringBuilder hex = new StringBuilder();
			// A SHA-256 digest is 32 bytes, so the result is 64 lowercase hex digits; any failure
			// gives "".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	String getRandom() {
		// A decimal number from 0 to Integer.MAX_VALUE - 1.
		return String.valueOf(random.nextInt(Integer.MAX_VALUE));
	}

	String getUid() {
		return deviceId;
	}

	/** The advertising id; the app has no advertising service, so there is none. */
	String getIdfa(boolean limitAdTracking) {
		return "";
	}

	/** The value of key as a string: null when the object or the key is missing, "" for an empty value. */
	String getStringValue(JSONObject json, String key) {
		return JsonUtils.getString(json, key);
	}

	JSONObject getJsonObject(JSONObject json, String key) {
		return (null == json || null == key) ? null : json.optJSONObject(key);
	}

	/** Deep equality of two JSON objects; two nulls are equal. */
	boolean isEqual(JSONObject a, JSONObject b) {
		if (null == a || null == b)
			return a == b;
		if (a.length() != b.length())
			return false;
		// With equal sizes and every key of a found in b, both objects hold the same keys.
		for (Iterator<String> keys = a.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!b.has(key) || !isEqualValue(a.opt(key), b.opt(key)))
				return false;
		}
		return true;
	}

	private boolean isEqualValue(Object a, Object b) {
		if (a instanceof JSONObject && b instanceof JSONObject)
			return isEqual((JSONObject) a, (JSONObject) b);
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a, y = (JSONArray) b;
			if (x.length() != y.length())
				return false;
			for (int i = 0; i < x.length(); i++)
				if (!isEqualValue(x.opt(i), y.opt(i)))
					return false;
			return true;
		}
		// Anything else compares as text: 1 and "1" match, while 1 and 1.0 do not.
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
