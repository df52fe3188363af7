package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBCOMP: a message id. */
public class MqttsPubComp extends MqttsMessage {
	private int msgId;

	public MqttsPubComp(byte[] data) {
		super(data);
		msgId = u16(body, 0);
	}

	public MqttsPubComp(int msgId) {
		super(PUBCOMP);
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
