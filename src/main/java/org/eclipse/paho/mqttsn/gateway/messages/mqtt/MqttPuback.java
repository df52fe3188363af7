/*
 * PUBACK, first byte 0x40, built from an id or a received frame.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PUBACK. */
public class MqttPuback extends MqttIdMessage {
	public MqttPuback(int msgId) {
		super(0x40, msgId);
	}

	public MqttPuback(byte[] frame) {
		super(0x40, frame);
	}
}
