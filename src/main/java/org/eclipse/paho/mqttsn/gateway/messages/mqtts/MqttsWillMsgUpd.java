/*
 * Reads a received WILLMSGUPD. getWillMsg returns the body array itself, not a copy.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLMSGUPD: the will message. */
public class MqttsWillMsgUpd extends MqttsMessage {

	public MqttsWillMsgUpd(byte[] data) {
		super(data);
	}


	public byte[] getWillMsg() {
		return body;
	}
}
