/*
 * Builds a WILLTOPICRESP to send. Its variable part is one return-code byte, so the frame is three
 * bytes long.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLTOPICRESP: a return code. */
public class MqttsWillTopicResp extends MqttsMessage {
	private final int returnCode;

	public MqttsWillTopicResp(int returnCode) {
		super(WILLTOPICRESP);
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
