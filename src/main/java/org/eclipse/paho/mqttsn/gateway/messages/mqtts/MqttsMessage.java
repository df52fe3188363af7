/*
 * Parses and builds MQTT-SN frames. The byte[] constructor splits a received frame into Length,
 * MsgType and body, and toBytes rebuilds a frame from msgType and whatever encodeBody returns.
 * Subclasses read their fields out of body and override encodeBody when they build messages to
 * send. The static helpers u16, put16, text, rest, qos and flags do the big-endian and flag-bit
 * work for all of them.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An MQTT-SN 1.2 message: Length (1 byte, or 0x01 and 2 bytes for lengths of 256 and more), MsgType, then the
 * variable part. Flags: DUP b7, QoS b6-5 (0b11 is QoS -1), Retain b4, Will b3, CleanSession b2, TopicIdType b1-0.
 */
public class MqttsMessage {
	public static final int ADVERTISE = 0x00, SEARCHGW = 0x01, GWINFO = 0x02, CONNECT = 0x04, CONNACK = 0x05, WILLTOPICREQ = 0x06,
			WILLTOPIC = 0x07, WILLMSGREQ = 0x08, WILLMSG = 0x09, REGISTER = 0x0A, REGACK = 0x0B, PUBLISH = 0x0C, PUBACK = 0x0D,
			PUBCOMP = 0x0E, PUBREC = 0x0F, PUBREL = 0x10, SUBSCRIBE = 0x12, SUBACK = 0x13, UNSUBSCRIBE = 0x14, UNSUBACK = 0x15,
			PINGREQ = 0x16, PINGRESP = 0x17, DISCONNECT = 0x18, WILLTOPICUPD = 0x1A, WILLTOPICRESP = 0x1B, WILLMSGUPD = 0x1C,
			WILLMSGRESP = 0x1D;
	/** TopicIdType: a normal (registered) topic id, a predefined topic id, a short topic name. */
	public static final int NORMAL_TOPIC_ID = 0, PREDEFINED_TOPIC_ID = 1, SHORT_TOPIC_NAME = 2;
	/** Return codes. */
	public static final int ACCEPTED = 0, REJECTED_CONGESTION = 1, REJECTED_INVALID_TOPIC_ID = 2, REJECTED_NOT_SUPPORTED = 3;

	/** The value of the Length field. */
	public int messageLength;
	/** 0 for a 1-byte Length field, 2 for the 3-byte form. */
	public int extraLengthSz;
	protected int msgType;
	/** The variable part: what follows MsgType. */
	protected byte[] body = new byte[0];

	public MqttsMessage(byte[] data) {
		// The 3-byte length form is chosen only when the first byte is 0x01 and at least three
		// bytes exist. data must hold at least one byte.
		extraLengthSz = (data[0] & 0xff) == 0x01 && data.length >= 3 ? 2 : 0;
		messageLength = extraLengthSz == 2 ? u16(data, 1) : data[0] & 0xff;
		if (data.length > extraLengthSz + 1) {
			msgType = data[extraLengthSz + 1] & 0xff;
			// The body runs from just after MsgType to the declared length, cut at the array end,
			// and bytes past Length are ignored. Example: 05 0C aa bb cc gives type 0x0C and body
			// aa bb cc. If data is too short to reach MsgType, msgType stays 0 and body stays
			// empty.
			body = Arrays.copyOfRange(data, extraLengthSz + 2, Math.max(extraLengthSz + 2, Math.min(messageLength, data.length)));
		}
	}

	protected MqttsMessage(int msgType) {
		this.msgType = msgType;
	}

	public int getMsgType() {
		return msgType;
	}

	/** The variable part to send; subclasses that build messages write theirs. */
	protected byte[] encodeBody() {
		return body;
	}

	public byte[] toBytes() {
		byte[] variable = encodeBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Length counts itself and MsgType. Example: a 253-byte body gives 255, which fits in one
		// Length byte. A 254-byte body gives 256, so 2 more bytes are added for the 3-byte form,
		// written as 01 01 02.
		int length = variable.length + 2;
		if (length < 256) {
			out.write(length);
		} else {
			length += 2;
			out.write(0x01);
			out.write(length >> 8);
			out.write(length);
		}
		out.write(msgType);
		out.write(variable, 0, variable.length);
		return out.toByteArray();
	}

	static int u16(byte[] bytes, int offset) {
		// Big-endian: bytes 0x12, 0x34 give 0x1234.
		return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
	}

	static void put16(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}

	static String text(byte[] bytes, int offset) {
		return offset >= bytes.length ? "" : new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
	}

	static byte[] rest(byte[] bytes, int offset) {
		return offset >= bytes.length ? new byte[0] : Arrays.copyOfRange(bytes, offset, bytes.length);
	}

	/** QoS from the flags; 0b11 is -1. */
	static int qos(int flags) {
		// Example: flags 0x60 give 3, which is returned as -1; flags 0x20 give 1.
		int qos = (flags >> 5) & 3;
		return qos == 3 ? -1 : qos;
	}

	static int flags(boolean dup, int qos, boolean retain, boolean will, boolean cleanSession, int topicIdType) {
		// Expects qos from -1 to 2, with -1 written as 0b11. Example: dup, QoS 1 and Retain give
		// 0x80|0x20|0x10 = 0xB0.
		return (dup ? 0x80 : 0) | ((qos < 0 ? 3 : qos) << 5) | (retain ? 0x10 : 0) | (will ? 0x08 : 0) | (cleanSession ? 0x04 : 0) | (topicIdType & 3);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
