/*
 * Wraps a GWINFO frame, built with just its type or parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** GWINFO: gateway id and address. */
public class MqttsGWInfo extends MqttsMessage {

	public MqttsGWInfo() {
		super(GWINFO);
	}

	public MqttsGWInfo(byte[] data) {
		super(data);
	}

}
