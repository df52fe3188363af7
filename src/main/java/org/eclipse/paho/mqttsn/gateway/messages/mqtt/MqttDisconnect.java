/*
 * Encodes DISCONNECT as first byte 0xE0 and a zero length byte.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/** DISCONNECT: no body. */
public class MqttDisconnect extends MqttMessage {
	public MqttDisconnect() {
	}

	@Override
	public byte[] toBytes() {
		return frame(0xE0, new byte[0]);
	}
}
