/*
 * Holds the shared MQTT wire helpers: framing with a variable-length Remaining Length, finding
 * where the body starts, and big-endian 16-bit fields and length-prefixed strings. Subclasses
 * build a body with these helpers and pass it to frame together with their first byte.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** An MQTT 3.1.1 control packet: fixed header (type and flags, Remaining Length of 1 to 4 bytes) and body. */
public abstract class MqttMessage {

	/** The whole packet. */
	public abstract byte[] toBytes();

	/** A packet of the given first byte and body, the body's length encoded as the Remaining Length. */
	protected static byte[] frame(int firstByte, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(firstByte);
		int length = body.length;
		// Seven bits per byte, with the high bit meaning "more follows". A body of 321 bytes gives
		// 0xC1 then 0x02, and an empty body gives a single 0.
		do {
			int digit = length % 128;
			length /= 128;
			out.write(length > 0 ? digit | 0x80 : digit);
		} while (length > 0);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Where the body of a complete packet starts: after the first byte and the Remaining Length bytes. */
	protected static int bodyOffset(byte[] frame) {
		int i = 1;
		// Steps past every length byte that has the continuation bit set. For length bytes 0xC1
		// 0x02, the body starts at 3.
		while ((frame[i] & 0x80) != 0)
			i++;
		return i + 1;
	}

	protected static int readShort(byte[] bytes, int offset) {
		// Reads the two bytes as unsigned, giving 0 to 65535.
		return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
	}

	protected static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}

	/** A UTF-8 string or binary field: 2-byte length, then the bytes. */
	protected static void writeField(ByteArrayOutputStream out, byte[] bytes) {
		writeShort(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	protected static void writeString(ByteArrayOutputStream out, String text) {
		writeField(out, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
