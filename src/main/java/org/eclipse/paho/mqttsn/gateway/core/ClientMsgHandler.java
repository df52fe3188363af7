package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/** The handler of one MQTT-SN client that reaches the gateway by address. */
public class ClientMsgHandler implements MsgHandler {
	private final ClientAddress address;
	private OnHandlerEventListener listener;

	public ClientMsgHandler(ClientAddress address) {
		this.address = address;
	}

	public void registerListener(OnHandlerEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(Context context) {
		GatewayLogger.log(3, "CMH client " + address.getId());
	}

	@Override
	public void handleControlMessage(ControlMessage message) {
		GatewayLogger.log(3, "CMH " + address.getId() + " control " + message.getMsgType());
	}

	@Override
	public void handleMqttMessage(MqttMessage message) {
		GatewayLogger.log(3, "CMH " + address.getId() + " " + message);
	}
}
