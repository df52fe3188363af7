/*
 * Parses and re-encodes CONNACK. Byte 0 of the body holds the session-present bit, and byte 1
 * holds the return code.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** CONNACK: session-present flag and return code (0 accepted, 4 bad user name or password, 5 not authorised). */
public class MqttConnack extends MqttMessage {
	private final boolean sessionPresent;
	private final int returnCode;

	public MqttConnack(byte[] frame) {
		int body = bodyOffset(frame);
		sessionPresent = (frame[body] & 0x01) != 0;
		// Masked to give 0 to 255 instead of a negative value.
		returnCode = frame[body + 1] & 0xff;
	}

	public boolean isSessionPresent() {
		return sessionPresent;
	}

	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public byte[] toBytes() {
		return frame(0x20, new byte[] { (byte) (sessionPresent ? 1 : 0), (byte) returnCode });
	}

	@Override
	public String toString() {
		return super.toString() + "(" + returnCode + ")";
	}
}
