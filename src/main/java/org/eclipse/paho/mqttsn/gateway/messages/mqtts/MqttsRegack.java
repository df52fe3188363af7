/*
 * A REGACK with topic id, message id and return code, parsed or built through MqttsAckMessage.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** REGACK: topic id, message id and return code. */
public class MqttsRegack extends MqttsAckMessage {
	public MqttsRegack(byte[] data) {
		super(data);
	}

	public MqttsRegack(int topicId, int msgId, int returnCode) {
		super(REGACK, topicId, msgId, returnCode);
	}
}
