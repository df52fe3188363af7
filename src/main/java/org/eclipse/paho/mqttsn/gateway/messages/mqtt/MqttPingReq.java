/*
 * Encodes PINGREQ as the two bytes 0xC0 0x00.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** PINGREQ: no body. */
public class MqttPingReq extends MqttMessage {
	public MqttPingReq() {
	}

	/**
	 * Nothing to parse, because the packet has no body.
	 */
	public MqttPingReq(byte[] frame) {
	}

	@Override
	public byte[] toBytes() {
		return frame(0xC0, new byte[0]);
	}
}
