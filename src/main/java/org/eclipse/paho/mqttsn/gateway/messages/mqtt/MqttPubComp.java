/*
 * PUBCOMP, first byte 0x70, built from an id or a received frame.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PUBCOMP. */
public class MqttPubComp extends MqttIdMessage {
	public MqttPubComp(int msgId) {
		super(0x70, msgId);
	}

	public MqttPubComp(byte[] frame) {
		super(0x70, frame);
	}
}
