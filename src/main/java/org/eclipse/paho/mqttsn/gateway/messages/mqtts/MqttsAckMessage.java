/*
 * Base for MQTT-SN acknowledgements that carry a topic id, a message id and a return code. They
 * are built either from received data, read through the inherited body, or from the values
 * themselves. encodeBody writes the same 5-byte layout back out.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** A message of topic id, message id and return code (REGACK, PUBACK). */
public abstract class MqttsAckMessage extends MqttsMessage {
	private final int topicId;
	private final int msgId;
	private final int returnCode;

	protected MqttsAckMessage(byte[] data) {
		super(data);
		// Reads the topic id at offset 0, the message id at offset 2 and the return code at offset
		// 4 of the body, so the body must hold at least 5 bytes.
		topicId = u16(body, 0);
		msgId = u16(body, 2);
		returnCode = body[4] & 0xff;
	}

	protected MqttsAckMessage(int msgType, int topicId, int msgId, int returnCode) {
		super(msgType);
		this.topicId = topicId;
		this.msgId = msgId;
		this.returnCode = returnCode;
	}

	public int getTopicId() {
		return topicId;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getReturnCode() {
		return returnCode;
	}

	@Override
	protected byte[] encodeBody() {
		// Topic id 1, message id 2 and return code 0 encode as 00 01 00 02 00.
		return new byte[] { (byte) (topicId >> 8), (byte) topicId, (byte) (msgId >> 8), (byte) msgId, (byte) returnCode };
	}
}
