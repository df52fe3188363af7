package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBREL: a message id. */
public class MqttsPubRel extends MqttsMessage {
	private int msgId;

	public MqttsPubRel(byte[] data) {
		super(data);
		msgId = u16(body, 0);
	}

	public MqttsPubRel(int msgId) {
		super(PUBREL);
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
