/*
 * Parses SUBACK into its packet id and the raw return codes, one per filter, and can re-encode it.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.util.Arrays;

/** SUBACK: packet identifier and a return code per topic filter (0-2 granted QoS, 0x80 failure). */
public class MqttSuback extends MqttMessage {
	private final int msgId;
	private final byte[] returnCodes;

	public MqttSuback(byte[] frame) {
		int body = bodyOffset(frame);
		msgId = readShort(frame, body);
		// All bytes after the packet id are return codes, so the frame must end exactly at the
		// packet's end.
		returnCodes = Arrays.copyOfRange(frame, body + 2, frame.length);
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	public byte[] toBytes() {
		byte[] body = new byte[2 + returnCodes.length];
		body[0] = (byte) (msgId >> 8);
		body[1] = (byte) msgId;
		System.arraycopy(returnCodes, 0, body, 2, returnCodes.length);
		return frame(0x90, body);
	}
}
