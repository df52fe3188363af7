/*
 * Holds a wearable's received last-will MQCP frame and sets its topic from the client id.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/** A wearable's last will, received on /wear/v1/lwt/<clientId>: flag 0 means it went offline. */
public class WearMqcpLwt extends MqcpMessage {
	public WearMqcpLwt(String snClientId, byte[] frame, int qos) {
		// super parses the header and flag before the topic is set.
		super(frame, qos);
		topic = String.format("/wear/v1/lwt/%s", snClientId);
	}
}
