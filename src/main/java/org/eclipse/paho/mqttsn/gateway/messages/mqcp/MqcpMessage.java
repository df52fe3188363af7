/*
 * Builds and parses MQCP frames. Outgoing messages start from a 7-byte header constant and a flag,
 * and subclasses add data by overriding encodeData. toBytes then joins header, flag and data.
 * Incoming frames go through the frame constructor, which keeps only the header and the flag. Each
 * message also carries a topic and a QoS, which are used when it is published.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.util.Arrays;

/**
 * A message of the gateway's application protocol (MQCP) with its backend. Frame: an 8-byte header (7 bytes
 * naming the message, then a flag byte), then the data that encodeData() gives. The message goes out on its
 * topic at the QoS given to the constructor.
 */
public class MqcpMessage {
	public static final byte[] MQCP_GW_RENEW_CERT_REQ_HEADER = header(0x01);
	public static final byte[] MQCP_GW_RENEW_CERT_RSP_HEADER = header(0x02);
	public static final byte[] MQCP_NOT_FOUND_HEADER = header(0x03);
	public static final byte[] MQCP_ACK_NACK_HEADER = header(0x04);
	public static final byte[] MQCP_GW_IMAGE_XFER_HEADER = header(0x05);
	public static final byte[] MQCP_GW_DATA_XFER_HEADER = header(0x06);
	public static final byte[] MQCP_LWT_HEADER = header(0x07);

	protected String topic = "";
	protected byte[] msgHeader;
	protected byte flag;
	protected int qos;

	/**
	 * Only the last byte differs between types. The flag is not part of this array, because
	 * toBytes places it at index 7.
	 */
	private static byte[] header(int type) {
		return new byte[] { 'M', 'Q', 'C', 'P', 0x01, 0x00, (byte) type };
	}

	public MqcpMessage(byte[] header, byte flag, int qos) {
		this.msgHeader = header;
		this.flag = flag;
		this.qos = qos;
	}

	/** A received frame; parseData reads it. */
	public MqcpMessage(byte[] frame, int qos) {
		this.qos = qos;
		parseData(frame);
	}

	/** Reads the header and the flag. */
	public void parseData(byte[] frame) {
		// A frame shorter than 7 bytes gives a shorter header, and toBytes pads it back with zero
		// bytes.
		msgHeader = Arrays.copyOf(frame, Math.min(7, frame.length));
		// A frame of 7 bytes or fewer has no flag byte, so the flag reads as 0.
		flag = frame.length > 7 ? frame[7] : 0;
	}

	/** The data after the header; none by default. */
	public byte[] encodeData() {
		return new byte[0];
	}

	public byte[] toBytes() {
		byte[] data = encodeData();
		// copyOf sizes the frame as 8 plus the data length and fills any header gap with zeros.
		byte[] frame = Arrays.copyOf(msgHeader, 8 + data.length);
		frame[7] = flag;
		System.arraycopy(data, 0, frame, 8, data.length);
		return frame;
	}

	public String getTopic() {
		return topic;
	}

	public int getQos() {
		return qos;
	}

	public byte getFlag() {
		return flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	/** An ACK (flag 1) or NACK (flag 0) frame. */
	public static byte[] ackNackPayload(boolean positive) {
		// Always built at QoS 0, whatever the caller's QoS. Calling it with true gives an 8-byte
		// frame ending in flag 1.
		return new MqcpMessage(MQCP_ACK_NACK_HEADER, positive ? (byte) 1 : (byte) 0, 0).toBytes();
	}

	/** A not-found frame. */
	public byte[] notFoundPayload() {
		// Unlike ackNackPayload, this uses this message's QoS.
		return new MqcpMessage(MQCP_NOT_FOUND_HEADER, (byte) 0, qos).toBytes();
	}

	/** 2-byte big-endian length, then the bytes. */
	static byte[] withLength(byte[] bytes) {
		// Only lengths up to 65535 fit in the two bytes. For 300 bytes of input, data[0] is 1 and
		// data[1] is 44.
		byte[] data = new byte[2 + bytes.length];
		data[0] = (byte) (bytes.length >> 8);
		data[1] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, 2, bytes.length);
		return data;
	}
}
