/*
 * A PUBREC carrying only a message id, parsed or built through MqttsIdMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBREC: a message id. */
public class MqttsPubRec extends MqttsIdMessage {
	public MqttsPubRec(byte[] data) {
		super(data);
	}

	public MqttsPubRec(int msgId) {
		super(PUBREC, msgId);
	}
}
