/*
 * Polls the condition every 50 ms, 300 times, and reports whether it held within those 15 s.
 */
package org.eclipse.paho.mqttsn.gateway;

import java.util.function.BooleanSupplier;

/** Waits up to 15 s for a condition. */
class AppAwait {
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
