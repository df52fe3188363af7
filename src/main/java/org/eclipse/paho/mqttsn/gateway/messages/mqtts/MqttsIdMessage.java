/*
 * Base for messages whose only content is a 2-byte big-endian message id. When parsed, the id is
 * read from body bytes 0–1; encodeBody writes it back.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** A message whose variable part is its 2-byte message id (PUBREC, PUBREL, PUBCOMP, UNSUBACK). */
public abstract class MqttsIdMessage extends MqttsMessage {
	private final int msgId;

	protected MqttsIdMessage(byte[] data) {
		super(data);
		msgId = u16(body, 0);
	}

	protected MqttsIdMessage(int msgType, int msgId) {
		super(msgType);
		this.msgId = msgId;
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	protected byte[] encodeBody() {
		// Example: msgId 0x1234 is encoded as 0x12, 0x34, and toBytes then gives 04, type, 12, 34.
		return new byte[] { (byte) (msgId >> 8), (byte) msgId };
	}
}
