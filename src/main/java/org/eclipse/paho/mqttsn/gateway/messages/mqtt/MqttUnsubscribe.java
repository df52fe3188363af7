/*
 * Encodes UNSUBSCRIBE for a single filter: the packet id followed by the filter string, with the
 * fixed flags 0010 that MQTT requires.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/** UNSUBSCRIBE (first byte 0xA2) of one topic filter. */
public class MqttUnsubscribe extends MqttMessage {
	private final int msgId;
	private final String topicName;

	public MqttUnsubscribe(int msgId, String topicName) {
		this.msgId = msgId;
		this.topicName = topicName;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeShort(body, msgId);
		writeString(body, topicName);
		return frame(0xA2, body.toByteArray());
	}
}
