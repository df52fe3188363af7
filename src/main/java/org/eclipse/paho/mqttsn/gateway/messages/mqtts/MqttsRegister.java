/*
 * Parses or builds a REGISTER. The topic id and message id are big-endian pairs at body bytes 0–3,
 * followed by the UTF-8 topic name up to the end.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** REGISTER: topic id (0 from a client), message id and topic name. */
public class MqttsRegister extends MqttsMessage {
	private int topicId;
	private int msgId;
	private String topicName;

	public MqttsRegister(byte[] data) {
		super(data);
		topicId = u16(body, 0);
		msgId = u16(body, 2);
		topicName = text(body, 4);
	}

	public MqttsRegister(int topicId, int msgId, String topicName) {
		super(REGISTER);
		this.topicId = topicId;
		this.msgId = msgId;
		this.topicName = topicName;
	}


	public int getTopicId() {
		return topicId;
	}

	public int getMsgId() {
		return msgId;
	}

	public String getTopicName() {
		return topicName;
	}

	@Override
	protected byte[] encodeBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put16(out, topicId);
		put16(out, msgId);
		// Example: the name "a/b" adds 3 bytes to the 4 id bytes, giving a 7-byte body and a
		// 9-byte frame. topicName must not be null here.
		byte[] name = topicName.getBytes(StandardCharsets.UTF_8);
		out.write(name, 0, name.length);
		return out.toByteArray();
	}
}
