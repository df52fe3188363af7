/*
 * A PUBACK with topic id, message id and return code, parsed or built through MqttsAckMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBACK: topic id, message id and return code. */
public class MqttsPuback extends MqttsAckMessage {
	public MqttsPuback(byte[] data) {
		super(data);
	}

	public MqttsPuback(int topicId, int msgId, int returnCode) {
		super(PUBACK, topicId, msgId, returnCode);
	}
}
