/*
 * Parses and encodes PUBLISH. The received frame must hold exactly one packet, because everything
 * after the topic and the optional packet id becomes the payload. Outgoing publishes are filled
 * through setters and encoded by toBytes. The packet id is written and read only when QoS is above
 * 0.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** PUBLISH: flags DUP, QoS and RETAIN; topic name; packet identifier only at QoS 1 and 2; payload. */
public class MqttPublish extends MqttMessage {
	private boolean dup;
	private int qos;
	private boolean retain;
	private String topicName = "";
	private int msgId;
	private byte[] payload = new byte[0];

	public MqttPublish() {
	}

	public MqttPublish(byte[] frame) {
		// The flags come from the low nibble of the first byte. For example, 0x32 gives QoS 1 with
		// no DUP and no RETAIN.
		dup = (frame[0] & 0x08) != 0;
		qos = (frame[0] >> 1) & 3;
		retain = (frame[0] & 0x01) != 0;
		int i = bodyOffset(frame);
		int topicLength = readShort(frame, i);
		// The topic is a 2-byte length followed by that many UTF-8 bytes.
		topicName = new String(frame, i + 2, topicLength, StandardCharsets.UTF_8);
		i += 2 + topicLength;
		if (qos > 0) {
			msgId = readShort(frame, i);
			i += 2;
		}
		payload = Arrays.copyOfRange(frame, i, frame.length);
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, topicName);
		if (qos > 0)
			writeShort(body, msgId);
		body.write(payload, 0, payload.length);
		// QoS 2 with retain gives 0x30 | 0x04 | 0x01 = 0x35. DUP can only come from a parsed
		// frame, because it has no setter.
		return frame(0x30 | (dup ? 0x08 : 0) | (qos << 1) | (retain ? 1 : 0), body.toByteArray());
	}

	@Override
	public String toString() {
		return super.toString() + "(" + topicName + ", qos " + qos + ", id " + msgId + ", " + payload.length + " bytes)";
	}
}
