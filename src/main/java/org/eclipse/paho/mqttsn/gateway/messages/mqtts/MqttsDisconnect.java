/*
 * A DISCONNECT that is parsed from bytes or built to send. When built, it has no variable part, so
 * the frame is only 2 bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** DISCONNECT, with a sleep duration when the client goes to sleep. */
public class MqttsDisconnect extends MqttsMessage {

	public MqttsDisconnect() {
		super(DISCONNECT);
	}

	public MqttsDisconnect(byte[] data) {
		super(data);
	}


	@Override
	protected byte[] encodeBody() {
		return new byte[0];
	}
}
