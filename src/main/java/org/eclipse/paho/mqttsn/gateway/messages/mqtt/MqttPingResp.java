/*
 * Encodes PINGRESP, 0xD0 0x00. The frame constructor reads nothing.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PINGRESP: no body. */
public class MqttPingResp extends MqttMessage {
	public MqttPingResp() {
	}

	public MqttPingResp(byte[] frame) {
	}

	@Override
	public byte[] toBytes() {
		return frame(0xD0, new byte[0]);
	}
}
