/*
 * Reads a received WILLMSG. getWillMsg returns the body array itself, not a copy.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLMSG: the will message. */
public class MqttsWillMsg extends MqttsMessage {

	public MqttsWillMsg(byte[] data) {
		super(data);
	}


	public byte[] getWillMsg() {
		return body;
	}
}
