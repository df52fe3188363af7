package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** UNSUBACK: a message id. */
public class MqttsUnsuback extends MqttsMessage {
	private int msgId;

	public MqttsUnsuback(byte[] data) {
		super(data);
		msgId = u16(body, 0);
	}

	public MqttsUnsuback(int msgId) {
		super(UNSUBACK);
		this.msgId = msgId;
	}


	public int getMsgId() {
		return msgId;
	}

	@Override
	protected byte[] encodeBody() {
		return new byte[] { (byte) (msgId >> 8), (byte) msgId };
	}
}
