/*
 * Wraps the shared ConfigSection and tracks one switch from it, whether CAT logging is on, which
 * starts on. Each load first passes the whole configuration to the section. It then changes the
 * switch and tells the listener only when the value actually flips.
 */
package com.torvetia.app.sdk;

import org.json.JSONObject;

/** The SDK's configuration: its parameters and rules, and the remote ("CAT") logging switch. */
class AppConfig {

	/** Told when the configuration switches remote API-trace ("CAT") logging. */
	interface ConfigListener {
		void onCatLoggingDisabled();

		void onCatLoggingEnabled();
	}

	/** A configuration rule: on its event, store value under name. */
	static class AppRule {
		final String name;
		final String value;

		AppRule(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private final ConfigSection section = new ConfigSection();
	private final ConfigListener listener;
	/**
	 * Volatile so that a change made by load is seen by threads that read isCatLoggingEnabled.
	 */
	private volatile boolean catLogging = true;

	AppConfig(ConfigListener listener) {
		this.listener = listener;
	}

	ConfigSection getConfigSection() {
		return section;
	}

	boolean isCatLoggingEnabled() {
		return catLogging;
	}

	/** Takes a configuration; "nol_catLogging" false or true switches CAT logging and tells the listener. */
	void load(JSONObject config) {
		section.load(config);
		if (!config.has("nol_catLogging"))
			return;
		// optString turns a boolean or number into text first, so true, "1" and "yes" all enable.
		// Example: "no" while logging is on disables it and calls onCatLoggingDisabled.
		boolean enabled = DemographicInfo.isTrue(config.optString("nol_catLogging"));
		if (enabled == catLogging)
			return;
		catLogging = enabled;
		if (null != listener) {
			if (enabled)
				listener.onCatLoggingEnabled();
			else
				listener.onCatLoggingDisabled();
		}
	}
}
