/*
 * Type codes for the data items Logger hands to processors, and their names for log messages.
 */
package com.torvetia.app.sdk;

class DataConstants {
	/**
	 * The codes index typeNames directly; for example, typeNames[METADATA] is "metadata".
	 */
	static final int PLAY = 1, STOP = 2, END = 3, PLAYHEAD = 4, METADATA = 5, ID3 = 6, MUTE = 8, AD_RESET = 9,
			SUSPEND = 10, IDLE = 11, TIME_CHANGE = 12, OTT = 17;

	/** Names of the processor data types, by type code; the last entry names any other type. */
	static final String[] typeNames = { "API data", "play", "stop", "end", "playhead", "metadata", "ID3", "unused",
			"mute", "ad reset", "suspend", "idle", "time change", "unused", "unused", "unused", "unused", "OTT",
			"unknown" };
}
