/*
 * Declares what a broker connection offers: setup, reading, sending MQTT messages and
 * disconnecting. Only setup and sending can throw MqttsException.
 */
package org.eclipse.paho.mqttsn.gateway.broker;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;

/** A connection to the MQTT broker. */
public interface BrokerInterface {
	void initialize() throws MqttsException;

	void readMsg();

	void sendMsg(MqttMessage msg) throws MqttsException;

	void disconnect();
}
