/*
 * Declares the transport the gateway uses to reach MQTT-SN clients. It is set up once with an
 * Android Context, then sends to a single client, either by ClientAddress or by Bluetooth device,
 * or broadcasts. Only initialize can throw MqttsException.
 */
package org.eclipse.paho.mqttsn.gateway.client;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;

/** The transport to the MQTT-SN clients: the way replies go back. */
public interface ClientInterface {
	void initialize(Context context) throws MqttsException;

	void sendMsg(ClientAddress address, MqttsMessage message);

	void sendMsg(BluetoothDevice device, MqttsMessage message);

	void broadcastMsg(MqttsMessage message);

	/**
	 * This broadcast overload also takes an int radius.
	 */
	void broadcastMsg(int radius, MqttsMessage message);
}
