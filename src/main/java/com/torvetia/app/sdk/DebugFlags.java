/*
 * Levels rank by their position in LEVELS. A level is logged when its rank is at least the
 * threshold, which starts at errors only.
 */
package com.torvetia.app.sdk;

/**
 * Log threshold over the level characters 'D' (debug: everything), 'I', 'W' and 'E' (errors only).
 * Any other character turns logging off.
 */
class DebugFlags {
	private static final String LEVELS = "DIWE";
	private static volatile int threshold = LEVELS.indexOf('E');

	static void setLevel(char level) {
		// Example: 'i' sets 1, so W and E are logged but D is not; 'x' sets -1.
		threshold = LEVELS.indexOf(Character.toUpperCase(level));
	}

	static boolean isEnabled(char level) {
		int rank = LEVELS.indexOf(Character.toUpperCase(level));
		return threshold >= 0 && rank >= threshold;
	}
}
