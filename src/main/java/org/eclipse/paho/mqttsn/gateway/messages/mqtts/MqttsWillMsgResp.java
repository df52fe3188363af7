/*
 * Builds a WILLMSGRESP to send. Its variable part is one return-code byte, so the frame is three
 * bytes long.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLMSGRESP: a return code. */
public class MqttsWillMsgResp extends MqttsMessage {
	private final int returnCode;

	public MqttsWillMsgResp(int returnCode) {
		super(WILLMSGRESP);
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
