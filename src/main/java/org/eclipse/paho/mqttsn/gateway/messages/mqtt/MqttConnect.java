/*
 * Encodes CONNECT for MQTT 3.1.1. The fields are set through setters, and toBytes writes the
 * protocol name, level 4, the flag byte, the keep-alive and then the payload fields, in the order
 * MQTT requires.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import java.io.ByteArrayOutputStream;

/** CONNECT (protocol level 4) with a clean session, an optional will, user name and password, and the keep-alive. */
public class MqttConnect extends MqttMessage {
	private String clientId = "";
	private String willTopic;
	private byte[] willMessage;
	private int willQoS;
	private boolean willRetain;
	private String userName;
	private String password;
	private int keepAlive;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setWill(String topic, byte[] message, int qos, boolean retain) {
		willTopic = topic;
		willMessage = message;
		willQoS = qos;
		willRetain = retain;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setKeepAlive(int seconds) {
		keepAlive = seconds;
	}

	@Override
	public byte[] toBytes() {
		// The will is sent only when both its topic and its message are set.
		boolean will = null != willTopic && null != willMessage;
		boolean user = null != userName && !userName.isEmpty();
		// A password is sent only together with a user name, and empty strings count as absent.
		boolean pass = user && null != password && !password.isEmpty();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, "MQTT");
		body.write(4);
		// Clean session, 0x02, is always set. A user, a password and a QoS 1 will without retain
		// give 0x80|0x40|0x08|0x04|0x02 = 0xCE.
		body.write((user ? 0x80 : 0) | (pass ? 0x40 : 0) | (will && willRetain ? 0x20 : 0) | (will ? (willQoS & 3) << 3 | 0x04 : 0) | 0x02);
		writeShort(body, keepAlive);
		writeString(body, clientId);
		if (will) {
			writeString(body, willTopic);
			writeField(body, willMessage);
		}
		if (user)
			writeString(body, userName);
		if (pass)
			writeString(body, password);
		return frame(0x10, body.toByteArray());
	}
}
