package com.torvetia.app.sdk;

class DataConstants {
	static final int API = 0, PLAY = 1, STOP = 2, END = 3, PLAYHEAD = 4, METADATA = 5, ID3 = 6, MUTE = 7,
			APP_DISABLE = 8, OPT_OUT = 9, SUSPEND = 10, IDLE = 11, TIME_CHANGE = 12, OTT = 13, AD_RESET = 14;

	/** Names of the processor data types, by type code; the last entry names any other type. */
	static final String[] typeNames = { "API data", "play", "stop", "end", "playhead", "metadata", "ID3", "mute",
			"app disable", "opt-out", "suspend", "idle", "time change", "OTT", "ad reset", "unused", "unused", "unused",
			"unknown" };
}
