/*
 * Wraps one dispatched item for a target, given either as an Address or as a Bluetooth device.
 * Each constructor sets one of the two and leaves the other null, and both stay fixed afterwards.
 * The type number and the control, MQTT or MQTT-SN payload are set afterwards through setters.
 * Readers are expected to use getType to choose which payload getter applies. For MQTT-SN items,
 * the client interface is carried along so that a reply can go back the same way.
 */
package org.eclipse.paho.mqttsn.gateway.messages;

import android.bluetooth.BluetoothDevice;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;

/**
 * What the dispatchers carry: type 1 MQTT-SN (with the client interface to reply through), 2 MQTT, 3 control;
 * for an address or a Bluetooth device.
 */
public class Message {
	private final Address address;
	private final BluetoothDevice device;
	/**
	 * Zero until setType is called.
	 */
	private int type;
	private ControlMessage controlMessage;
	private MqttMessage mqttMessage;
	private MqttsMessage mqttsMessage;
	private ClientInterface clientInterface;

	public Message(Address address) {
		this.address = address;
		this.device = null;
	}

	public Message(BluetoothDevice device) {
		this.address = null;
		this.device = device;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Address getAddress() {
		return address;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public ControlMessage getControlMessage() {
		return controlMessage;
	}

	public void setControlMessage(ControlMessage controlMessage) {
		this.controlMessage = controlMessage;
	}

	public MqttMessage getMqttMessage() {
		return mqttMessage;
	}

	public void setMqttMessage(MqttMessage mqttMessage) {
		this.mqttMessage = mqttMessage;
	}

	public MqttsMessage getMqttsMessage() {
		return mqttsMessage;
	}

	public void setMqttsMessage(MqttsMessage mqttsMessage) {
		this.mqttsMessage = mqttsMessage;
	}

	public ClientInterface getClientInterface() {
		return clientInterface;
	}

	public void setClientInterface(ClientInterface clientInterface) {
		this.clientInterface = clientInterface;
	}
}
