package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** REGACK: topic id, message id and return code. */
public class MqttsRegack extends MqttsMessage {
	private int topicId;
	private int msgId;
	private int returnCode;

	public MqttsRegack(byte[] data) {
		super(data);
		topicId = u16(body, 0);
		msgId = u16(body, 2);
		returnCode = body[4] & 0xff;
	}

	public MqttsRegack(int topicId, int msgId, int returnCode) {
		super(REGACK);
		this.topicId = topicId;
		this.msgId = msgId;
		this.returnCode = returnCode;
	}


	public int getTopicId() {
		return topicId;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getReturnCode() {
		return returnCode;
	}

	@Override
	protected byte[] encodeBody() {
		return new byte[] { (byte) (topicId >> 8), (byte) topicId, (byte) (msgId >> 8), (byte) msgId, (byte) returnCode };
	}
}
