/*
 * PUBREL, first byte 0x62, built from an id or a received frame.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PUBREL (flags 0010). */
public class MqttPubRel extends MqttIdMessage {
	public MqttPubRel(int msgId) {
		super(0x62, msgId);
	}

	public MqttPubRel(byte[] frame) {
		super(0x62, frame);
	}
}
