/*
 * PUBREC, first byte 0x50, built from an id or a received frame.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PUBREC. */
public class MqttPubRec extends MqttIdMessage {
	public MqttPubRec(int msgId) {
		super(0x50, msgId);
	}

	public MqttPubRec(byte[] frame) {
		super(0x50, frame);
	}
}
