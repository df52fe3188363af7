/*
 * Builds a CONNACK whose variable part is one return-code byte, so the whole frame is three bytes
 * long.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** CONNACK: a return code. */
public class MqttsConnack extends MqttsMessage {
	private final int returnCode;

	public MqttsConnack(int returnCode) {
		super(CONNACK);
		this.returnCode = returnCode;
	}


	public int getReturnCode() {
		return returnCode;
	}

	@Override
	protected byte[] encodeBody() {
		return new byte[] { (byte) returnCode };
	}
}
