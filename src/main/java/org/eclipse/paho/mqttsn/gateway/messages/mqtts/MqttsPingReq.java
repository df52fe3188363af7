/*
 * Reads a received PINGREQ. The client id is the whole body as UTF-8, and is empty when the body
 * is empty.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PINGREQ, with the client id of a sleeping client. */
public class MqttsPingReq extends MqttsMessage {

	public MqttsPingReq(byte[] data) {
		super(data);
	}


	public String getClientId() {
		return text(body, 0);
	}
}
