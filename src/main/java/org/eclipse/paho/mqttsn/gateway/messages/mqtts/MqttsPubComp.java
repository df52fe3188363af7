/*
 * A PUBCOMP carrying only a message id, parsed or built through MqttsIdMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBCOMP: a message id. */
public class MqttsPubComp extends MqttsIdMessage {
	public MqttsPubComp(byte[] data) {
		super(data);
	}

	public MqttsPubComp(int msgId) {
		super(PUBCOMP, msgId);
	}
}
