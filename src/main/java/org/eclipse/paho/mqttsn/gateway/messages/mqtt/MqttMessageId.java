/*
 * Gives packet identifiers from one counter shared by all callers.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** Packet identifiers 1 to 65535 in turn; never 0. */
public class MqttMessageId {
	private static int last = 0;

	public static synchronized int getMsgId() {
		// After 65535 the counter wraps to 1, because 65535 % 65535 + 1 is 1. The synchronized
		// method keeps concurrent callers from getting the same id.
		last = last % 65535 + 1;
		return last;
	}
}
