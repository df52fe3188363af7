/*
 * Parses or builds a PUBLISH. The frame constructor reads flags, topic id, message id and data out
 * of body, and the field constructor takes them directly. encodeBody writes them back in that same
 * order.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** PUBLISH: flags (DUP, QoS, Retain, TopicIdType), topic id (or a 2-character short topic name), message id, data. */
public class MqttsPublish extends MqttsMessage {
	private boolean dup;
	private int qos;
	private boolean retain;
	private int topicIdType;
	private int topicId;
	private int msgId;
	private byte[] data;

	public MqttsPublish(byte[] frame) {
		super(frame);
		// Body byte 0 is the flags byte. A body shorter than 5 bytes makes the reads below throw.
		dup = (body[0] & 0x80) != 0;
		qos = qos(body[0]);
		retain = (body[0] & 0x10) != 0;
		topicIdType = body[0] & 3;
		topicId = u16(body, 1);
		msgId = u16(body, 3);
		data = rest(body, 5);
	}

	public MqttsPublish(int qos, boolean retain, int topicIdType, int topicId, int msgId, byte[] data) {
		super(PUBLISH);
		this.qos = qos;
		this.retain = retain;
		this.topicIdType = topicIdType;
		this.topicId = topicId;
		this.msgId = msgId;
		this.data = data;
	}


	public boolean isDup() {
		return dup;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetain() {
		return retain;
	}

	public int getTopicIdType() {
		return topicIdType;
	}

	public int getTopicId() {
		return topicId;
	}

	/** A short topic name: the two bytes of the topic id field. */
	public String getShortTopicName() {
		// Example: topic id 0x4142 gives the string made of the bytes 0x41 and 0x42.
		return new String(new byte[] { (byte) (topicId >> 8), (byte) topicId }, StandardCharsets.UTF_8);
	}

	public int getMsgId() {
		return msgId;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	protected byte[] encodeBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Will and CleanSession are always 0 here. dup stays false for built messages, because the
		// field constructor never sets it. Example: QoS 1, topic 5, msg id 7 and 3 data bytes give
		// an 8-byte body and a 10-byte frame.
		out.write(flags(dup, qos, retain, false, false, topicIdType));
		put16(out, topicId);
		put16(out, msgId);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}
}
