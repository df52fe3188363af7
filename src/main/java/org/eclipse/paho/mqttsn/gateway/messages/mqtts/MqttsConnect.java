/*
 * Reads a received CONNECT. The flags are in body byte 0, the duration is at bytes 2–3 big-endian,
 * and the client id is UTF-8 text from byte 4 to the end.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** CONNECT: flags (Will, CleanSession), protocol id, duration (the keep-alive, s) and client id. */
public class MqttsConnect extends MqttsMessage {

	public MqttsConnect(byte[] data) {
		super(data);
	}


	public boolean isWill() {
		return (body[0] & 0x08) != 0;
	}

	public boolean isCleanSession() {
		return (body[0] & 0x04) != 0;
	}

	public int getDuration() {
		// Example: body bytes 2–3 of 0x00, 0x3C give 60.
		return u16(body, 2);
	}

	public String getClientId() {
		return text(body, 4);
	}
}
