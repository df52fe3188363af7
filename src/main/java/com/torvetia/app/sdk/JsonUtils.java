/*
 * Null-safe lookups: a JSON null counts as missing, and optString turns other values into text,
 * such as 5 into "5".
 */
package com.torvetia.app.sdk;

import org.json.JSONObject;

class JsonUtils {
	/** The value of key as a string; null when the object or the key is missing. */
	static String getString(JSONObject json, String key) {
		return hasKey(json, key) ? json.optString(key) : null;
	}

	static boolean hasKey(JSONObject json, String key) {
		return null != json && null != key && json.has(key) && !json.isNull(key);
	}
}
