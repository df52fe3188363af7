/*
 * Wraps an ADVERTISE frame. It is either built empty with only its type or parsed from received
 * bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** ADVERTISE: gateway id and duration. */
public class MqttsAdvertise extends MqttsMessage {

	public MqttsAdvertise() {
		super(ADVERTISE);
	}

	public MqttsAdvertise(byte[] data) {
		super(data);
	}

}
