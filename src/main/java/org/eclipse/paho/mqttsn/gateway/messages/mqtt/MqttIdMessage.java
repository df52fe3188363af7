/*
 * Base for the acknowledgements whose body is only a 2-byte packet id. Each subclass supplies its
 * fixed first byte. A received frame is read by skipping the fixed header and reading two
 * big-endian bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** A packet whose body is its 2-byte packet identifier (PUBACK, PUBREC, PUBREL, PUBCOMP, UNSUBACK). */
public abstract class MqttIdMessage extends MqttMessage {
	private final int firstByte;
	private final int msgId;

	protected MqttIdMessage(int firstByte, int msgId) {
		this.firstByte = firstByte;
		this.msgId = msgId;
	}

	protected MqttIdMessage(int firstByte, byte[] frame) {
		this(firstByte, readShort(frame, bodyOffset(frame)));
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	public byte[] toBytes() {
		// Packet id 300 encodes as 0x01 0x2C.
		return frame(firstByte, new byte[] { (byte) (msgId >> 8), (byte) msgId });
	}

	@Override
	public String toString() {
		return super.toString() + "(" + msgId + ")";
	}
}
