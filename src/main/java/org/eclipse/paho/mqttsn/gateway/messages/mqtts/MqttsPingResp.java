/*
 * A PINGRESP, built with only its type to send, or parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PINGRESP. */
public class MqttsPingResp extends MqttsMessage {

	public MqttsPingResp() {
		super(PINGRESP);
	}

	public MqttsPingResp(byte[] data) {
		super(data);
	}

}
