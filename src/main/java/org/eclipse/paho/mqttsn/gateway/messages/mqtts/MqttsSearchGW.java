/*
 * A SEARCHGW, built with only its type or parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** SEARCHGW: radius. */
public class MqttsSearchGW extends MqttsMessage {

	public MqttsSearchGW() {
		super(SEARCHGW);
	}

	public MqttsSearchGW(byte[] data) {
		super(data);
	}

}
