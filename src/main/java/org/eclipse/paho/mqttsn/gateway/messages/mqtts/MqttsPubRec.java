package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** PUBREC: a message id. */
public class MqttsPubRec extends MqttsMessage {
	private int msgId;

	public MqttsPubRec(byte[] data) {
		super(data);
		msgId = u16(body, 0);
	}

	public MqttsPubRec(int msgId) {
		super(PUBREC);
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
