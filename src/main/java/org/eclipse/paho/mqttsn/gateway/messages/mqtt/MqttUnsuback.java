/*
 * UNSUBACK, first byte 0xB0, built from an id or a received frame.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** UNSUBACK. */
public class MqttUnsuback extends MqttIdMessage {
	public MqttUnsuback(int msgId) {
		super(0xB0, msgId);
	}

	public MqttUnsuback(byte[] frame) {
		super(0xB0, frame);
	}
}
