/*
 * One static opt-out flag shared by all SDK instances, false until it is set.
 */
package com.torvetia.app.sdk;

/** Global state that every SDK instance shares. */
class Settings {
	/**
	 * volatile so a change made on one thread is seen by readers on other threads.
	 */
	private static volatile boolean optedOut = false;

	static boolean isOptedOut() {
		return optedOut;
	}

	static void setOptedOut(boolean optedOut_arg) {
		optedOut = optedOut_arg;
	}
}
