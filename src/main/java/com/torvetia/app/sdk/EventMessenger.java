/*
 * Each post replaces the earlier one, and the volatile fields let another thread read the latest
 * text at once.
 */
package com.torvetia.app.sdk;

import org.json.JSONObject;

/** Keeps the core's last event and last error, each as {"code":..,"description":..}. */
class EventMessenger {
	private volatile String lastEvent = "";
	private volatile String lastError = "";

	void postEvent(int code, String description) {
		lastEvent = describe(code, description);
	}

	void postError(int code, String description) {
		lastError = describe(code, description);
	}

	String getLastEvent() {
		return lastEvent;
	}

	String getLastError() {
		return lastError;
	}

	private static String describe(int code, String description) {
		try {
			return new JSONObject().put("code", code).put("description", description).toString();
		} catch (Exception e) {
			// Plain-text fallback when the JSON cannot be built, such as "9 Request failed".
			return code + " " + description;
		}
	}
}
