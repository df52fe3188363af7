/*
 * Three maps under one lock: configured parameters from load, values stored at run time, and rule
 * lists by event. Lookups prefer a stored value to a parameter. renderPing fills a format's
 * {{name}} fields from both maps, but fills nol_* names only from stored values. AppConfig holds
 * the shared section, and each processor gets a copy through the copy constructor, so values it
 * stores never reach the shared one.
 */
package com.torvetia.app.sdk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data dictionary: the configured parameters (for a nol_* metadata parameter, the name of the
 * metadata key that carries it), the values stored from metadata and data, and the rules by event.
 */
class ConfigSection {
	/**
	 * Captures the text between {{ and }}; a name cannot contain '}'.
	 */
	private static final Pattern FIELD = Pattern.compile("\\{\\{([^}]*)\\}\\}");

	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, List<AppConfig.AppRule>> rules = new HashMap<String, List<AppConfig.AppRule>>();

	ConfigSection() {
	}

	/** A dictionary of its own over the same parameters and rules, as a processor gets. */
	ConfigSection(ConfigSection section) {
		synchronized (section) {
			params.putAll(section.params);
			// The maps are copied, so later loads into the source do not reach this section. The
			// rule lists inside are shared, but load only replaces lists and never changes them.
			rules.putAll(section.rules);
		}
	}

	/** Takes the parameters of a configuration object, and its "rules": {event: [{"set": name, "value": v}]}. */
	synchronized void load(JSONObject config) {
		for (Iterator<String> keys = config.keys(); keys.hasNext();) {
			String key = keys.next();
			// Every other key becomes a parameter as text through optString, replacing any earlier
			// value of the same key.
			if (!key.equals("rules"))
				params.put(key, config.optString(key));
		}
		JSONObject byEvent = config.optJSONObject("rules");
		if (null == byEvent)
			return;
		for (Iterator<String> events = byEvent.keys(); events.hasNext();) {
			String event = events.next();
			JSONArray list = byEvent.optJSONArray(event);
			List<AppConfig.AppRule> parsed = new ArrayList<AppConfig.AppRule>();
			for (int i = 0; null != list && i < list.length(); i++) {
				JSONObject rule = list.optJSONObject(i);
				if (null != rule && rule.has("set"))
					parsed.add(new AppConfig.AppRule(rule.optString("set"), rule.optString("value")));
			}
			// An event's rules replace its earlier list. A rule without "set" is dropped, and a
			// missing or non-array entry leaves an empty list.
			rules.put(event, parsed);
		}
	}

	/** The configured parameter. */
	synchronized String getString(String name) {
		return params.get(name);
	}

	/** The value stored under name, else the configured parameter; null when neither exists. */
	synchronized String getValue(String name) {
		return values.containsKey(name) ? values.get(name) : params.get(name);
	}

	synchronized void setString(String name, String value) {
		values.put(name, value);
	}

	synchronized void putAll(Map<String, String> map) {
		values.putAll(map);
	}

	/** Stores each metadata value under its key, and under each parameter that names that key. */
	synchronized void store(JSONObject metadata) {
		for (Iterator<String> keys = metadata.keys(); keys.hasNext();) {
			String key = keys.next();
			String value = metadata.optString(key);
			values.put(key, value);
			// Example: with the parameter nol_assetid = "assetid", metadata {"assetid":"A1"}
			// stores "A1" under both assetid and nol_assetid.
			for (Map.Entry<String, String> param : params.entrySet())
				if (key.equals(param.getValue()))
					values.put(param.getKey(), value);
		}
	}

	/** Forgets the stored values; the parameters and rules stay. */
	synchronized void reset() {
		values.clear();
	}

	synchronized List<AppConfig.AppRule> getRules(String event) {
		return rules.get(event);
	}

	/** Applies each rule: its value, rendered against the dictionary, is stored under its name. */
	boolean runRules(List<AppConfig.AppRule> ruleList, Object context, boolean render) {
		// False tells the caller there were no rules for the event. When render is false, the
		// unrendered value is stored.
		if (null == ruleList)
			return false;
		for (AppConfig.AppRule rule : ruleList)
			setString(rule.name, render ? fill(rule.value, false) : rule.value);
		return true;
	}

	boolean isFlagSet(String name) {
		return DemographicInfo.isTrue(getValue(name));
	}

	/** The ping: each {{name}} of the format filled with its URL-encoded value; "" for no format. */
	String renderPing(String format) {
		return null == format ? "" : fill(format, true);
	}

	/**
	 * Fills each {{name}} with the value stored under name; a parameter fills it only when it is not a
	 * nol_* parameter (those name metadata keys or settings, not values).
	 */
	private synchronized String fill(String text, boolean encode) {
		Matcher field = FIELD.matcher(text);
		StringBuffer out = new StringBuffer();
		while (field.find()) {
			String name = field.group(1);
			// Example: values {c: "a b"} and parameters {d: "x", nol_e: "y"};
			// "{{c}}-{{d}}-{{nol_e}}" encoded gives "a+b-x-".
			String value = values.containsKey(name) ? values.get(name) : name.startsWith("nol_") ? null : params.get(name);
			try {
				value = null == value ? "" : encode ? URLEncoder.encode(value, "UTF-8") : value;
			} catch (Exception e) {
				value = "";
			}
			// quoteReplacement keeps a '$' or '\' in a value from being read as a group reference.
			field.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		return field.appendTail(out).toString();
	}
}
