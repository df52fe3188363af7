/*
 * A WILLMSGREQ with no variable part, built with just its type or parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLMSGREQ: the gateway asks for the will message. */
public class MqttsWillMsgReq extends MqttsMessage {

	public MqttsWillMsgReq() {
		super(WILLMSGREQ);
	}

	public MqttsWillMsgReq(byte[] data) {
		super(data);
	}

}
