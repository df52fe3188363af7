/*
 * Builds a SUBACK to send. It has a fixed 6-byte body of flags, topic id, message id and return
 * code, so the frame is 8 bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** SUBACK: flags (granted QoS), topic id, message id and return code. */
public class MqttsSuback extends MqttsMessage {
	private final int qos;
	private final int topicId;
	private final int msgId;
	private final int returnCode;

	public MqttsSuback(int qos, int topicId, int msgId, int returnCode) {
		super(SUBACK);
		this.qos = qos;
		this.topicId = topicId;
		this.msgId = msgId;
		this.returnCode = returnCode;
	}


	@Override
	protected byte[] encodeBody() {
		// Only the QoS bits are set in the flags byte; QoS 1 gives 0x20.
		return new byte[] { (byte) flags(false, qos, false, false, false, 0), (byte) (topicId >> 8), (byte) topicId,
				(byte) (msgId >> 8), (byte) msgId, (byte) returnCode };
	}
}
