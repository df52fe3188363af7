/*
 * Receives messages routed to one address: the dispatcher calls initialize once, then passes each
 * control or MQTT message in.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;

/** A handler of the messages that the dispatcher routes to one address. */
public interface MsgHandler {
	void initialize(Context context);

	void handleControlMessage(ControlMessage message);

	void handleMqttMessage(MqttMessage message);
}
