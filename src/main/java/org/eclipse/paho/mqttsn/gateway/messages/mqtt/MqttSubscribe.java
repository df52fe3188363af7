/*
 * Encodes SUBSCRIBE for a single filter. The body is the packet id, then the filter string, then
 * one requested-QoS byte. The id stays 0 unless setMsgId is called, while MqttMessageId never
 * hands out 0.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/** SUBSCRIBE (first byte 0x82) of one topic filter with its requested QoS. */
public class MqttSubscribe extends MqttMessage {
	private String topicName = "";
	private int requestedQoS;
	private int msgId;

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public void setRequestedQoS(int qos) {
		requestedQoS = qos;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeShort(body, msgId);
		writeString(body, topicName);
		body.write(requestedQoS);
		// Under MQTT, SUBSCRIBE must carry the fixed flags 0010.
		return frame(0x82, body.toByteArray());
	}
}
