/*
 * Wraps one private SharedPreferences file of string values: put writes synchronously and get
 * reads with a caller-supplied default.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's persistent key-value store. */
class PreferenceStore {
	private final SharedPreferences prefs;

	PreferenceStore(Context context) {
		prefs = context.getSharedPreferences("com.torvetia.app.sdk", Context.MODE_PRIVATE);
	}

	void put(String key, String value) {
		// commit writes to storage before it returns, so put blocks the calling thread for that
		// time.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Returns defaultValue when the key has never been put.
	 */
	String get(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}
}
