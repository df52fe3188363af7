/*
 * Holds what every measurement processor shares: its ids, its own dictionary, the trace it queues
 * pings on and the task that sends them. Logger hands each data item to execute when isValid
 * accepts it, and Logger also sets paused, eventTrace and task. sendContentPing or sendAdPing
 * renders the configured ping format against the dictionary. It then queues the result under the
 * player and asset and starts the send task.
 */
package com.torvetia.app.sdk;

import java.io.Closeable;
import java.util.List;

import org.json.JSONObject;

/** Base of the measurement processors: each turns the SDK's data items into pings of one product. */
abstract class AppProcessor implements Closeable {
	protected final int uniqueId;
	protected final int productId;
	protected final ConfigSection dictionary;
	protected final AppDataRequestStationId stationIdChecker;
	protected final AppDataRequestTimeShiftValue timeShiftChecker;
	protected final Logger logger;
	protected final String label;
	protected final String playerHandle;
	protected final int trackerId;
	/**
	 * Null when there is no logger, or when the logger has not started yet.
	 */
	protected DemographicInfo demographics;
	protected EventTrace eventTrace;
	protected AppTask task;
	protected JSONObject playData;
	protected String lastAssetId = "";
	/**
	 * Starts as 3, the code resolveType gives for content.
	 */
	protected int videoType = 3;
	protected int timerMode;
	protected boolean disabled = false;
	protected boolean paused = false;

	AppProcessor(int uniqueId, int productId, int timerMode, ConfigSection dictionary,
			AppDataRequestStationId stationIdChecker, AppDataRequestTimeShiftValue timeShiftChecker, Logger logger) {
		this.uniqueId = uniqueId;
		this.productId = productId;
		this.timerMode = timerMode;
		this.dictionary = dictionary;
		this.stationIdChecker = stationIdChecker;
		this.timeShiftChecker = timeShiftChecker;
		this.logger = logger;
		this.label = "product " + productId + "/" + uniqueId;
		this.playerHandle = String.valueOf(uniqueId);
		this.trackerId = productId;
		if (null != logger)
			demographics = logger.getDemographicInfo();
	}

	/**
	 * Logger calls execute only when this returns true for the same item, and it catches
	 * exceptions from either.
	 */
	abstract boolean isValid(ProcessorData data);

	abstract boolean execute(ProcessorData data);

	abstract boolean isAdBreak();

	abstract boolean supportsPlayhead();

	/** The key a ping is queued under: the player and the current asset. */
	String buildIdentifier(ConfigSection section, String handle) {
		// Example: the player handle "5" with a stored nol_assetid of "A1" gives "5_A1". With no
		// value at all, the null is written out, giving "5_null".
		return handle + "_" + section.getValue("nol_assetid");
	}

	/** content 3, ad 6, static 4, empty 7, null or unknown 8. */
	int resolveType(String type) {
		if (null == type)
			return 8;
		if (type.isEmpty())
			return 7;
		if (type.equalsIgnoreCase("content"))
			return 3;
		// Every ad position maps to one code, case-insensitively: "Preroll" and "AD" both give 6.
		if (type.equalsIgnoreCase("ad") || type.equalsIgnoreCase("preroll") || type.equalsIgnoreCase("midroll")
				|| type.equalsIgnoreCase("postroll"))
			return 6;
		return type.equalsIgnoreCase("static") ? 4 : 8;
	}

	boolean isValidMetadata(JSONObject metadata) {
		return null != metadata && 0 < metadata.length();
	}

	void reset() {
		dictionary.reset();
	}

	JSONObject parseJson(String text) {
		try {
			return null == text ? null : new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** Stores the named keys of the data's JSON payload in the dictionary. */
	void attachKeys(ProcessorData data, List<String> keys) {
		// An unparsable payload gives null; then no key is found, so nothing is stored.
		JSONObject payload = parseJson(data.getPayload());
		for (String key : keys)
			if (JsonUtils.hasKey(payload, key))
				dictionary.setString(key, payload.optString(key));
	}

	/** A missing or empty type counts as content; otherwise the type must be known (radio is content too). */
	boolean isValidVideoType(JSONObject metadata) {
		// The parameter names the metadata key that carries the type. With no such parameter the
		// key is null and the type counts as missing.
		String type = JsonUtils.getString(metadata, dictionary.getString("nol_vidtype"));
		// resolveType gives 8 for radio, so radio must be allowed by name.
		return null == type || type.isEmpty() || type.equalsIgnoreCase("radio") || 8 != resolveType(type);
	}

	void sendContentPing(long timestamp) {
		sendPing("content", timestamp);
	}

	void sendAdPing(long timestamp) {
		sendPing("ad", timestamp);
	}

	private void sendPing(String event, long timestamp) {
		// Stored before rendering, so a {{nol_vriEvent}} field in the format takes "content" or
		// "ad".
		dictionary.setString("nol_vriEvent", event);
		String ping = buildPing();
		// No format renders an empty ping, which is not queued; the send task still starts and
		// sends whatever is already queued.
		if (!ping.isEmpty() && null != eventTrace)
			eventTrace.track(1, trackerId, 1, timestamp, ping, buildIdentifier(dictionary, playerHandle), null);
		if (null != task)
			task.execute();
	}

	/** The ping for the dictionary's current values. */
	String buildPing() {
		return dictionary.renderPing(pingFormat());
	}

	/** The configuration's ping format of this processor. */
	String pingFormat() {
		return dictionary.getString("nol_pingFormat");
	}
}
