/*
 * An UNSUBACK carrying only a message id, parsed or built through MqttsIdMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** UNSUBACK: a message id. */
public class MqttsUnsuback extends MqttsIdMessage {
	public MqttsUnsuback(byte[] data) {
		super(data);
	}

	public MqttsUnsuback(int msgId) {
		super(UNSUBACK, msgId);
	}
}
