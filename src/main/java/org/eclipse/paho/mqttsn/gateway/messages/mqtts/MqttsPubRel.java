/*
 * A PUBREL carrying only a message id, parsed or built through MqttsIdMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBREL: a message id. */
public class MqttsPubRel extends MqttsIdMessage {
	public MqttsPubRel(byte[] data) {
		super(data);
	}

	public MqttsPubRel(int msgId) {
		super(PUBREL, msgId);
	}
}
