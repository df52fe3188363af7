/*
 * Keeps one MQTT session between the gateway and its broker, and turns timer ticks and control
 * messages into connection steps. connect() builds a fresh TCPBrokerInterface and sends CONNECT.
 * The CONNACK that arrives in handleMqttMessage then goes one of two ways. If accepted, it marks
 * the session up, starts the keep-alive timer and hands the broker to MqcpMsgHandler. If refused,
 * it goes to lost(), which tears the session down and schedules a CONNECT control after the
 * reconnect period. The flags connected, connecting and awaitingPingResp carry the state between
 * these calls. initialize must run first, because it stores the context MqcpMsgHandler is later
 * given and starts the first connection.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The gateway's own MQTT client: connects to the broker over TLS with its will and credentials, keeps the
 * connection alive, reconnects when it is lost, and runs the MQCP protocol (MqcpMsgHandler) on it.
 * Control messages: 1 connection lost, 2 keep-alive tick, 3 event-log upload tick, 7 and 8 shut down,
 * 10 stop the SN side, 11 connect, 13 reconnect with a renewed certificate.
 */
public class GatewayMsgHandler implements MsgHandler {
	/**
	 * These numbers serve both as the timer keys registered with TimerService and as the control
	 * types matched in handleControlMessage.
	 */
	static final int KEEP_ALIVE = 2, UPLOAD = 3, CONNECT = 11;

	/**
	 * Only one handler exists, created lazily in getInstance. A later call with a null address
	 * keeps the address set earlier.
	 */
	private static GatewayMsgHandler instance = null;
	/**
	 * The shown code only ever clears this list.
	 */
	private final Vector<String> mqttsClients = new Vector<String>();
	private GatewayAddress address;
	private OnHandlerEventListener listener;
	private Context context;
	private TCPBrokerInterface broker;
	private MqcpMsgHandler mqcp;
	/**
	 * Becomes true on an accepted CONNACK and false on every teardown. It is volatile so
	 * isConnected reads the latest value from any thread.
	 */
	private volatile boolean connected = false;
	/**
	 * True only between a CONNECT that was sent successfully and its CONNACK or a failure. It
	 * stops connect() from opening a second connection while one is pending.
	 */
	private volatile boolean connecting = false;
	/**
	 * Set when PINGREQ goes out and cleared by PINGRESP. If it is still set at the next keep-alive
	 * tick, a whole period has passed unanswered.
	 */
	private boolean awaitingPingResp = false;

	/**
	 * Synchronized so that two first callers cannot create two instances.
	 */
	public static synchronized GatewayMsgHandler getInstance(GatewayAddress address) {
		if (instance == null)
			instance = new GatewayMsgHandler();
		if (address != null)
			instance.address = address;
		return instance;
	}

	public void registerListener(OnHandlerEventListener l) {
		listener = l;
	}

	/** Connects to the broker; uploads the event log every upload period. */
	@Override
	public void initialize(Context ctx) {
		context = ctx;
		// The upload timer runs from the start, whatever the connection state. Upload ticks do
		// nothing until mqcp exists.
		TimerService.getInstance().register(address, UPLOAD, GWParameters.getUploadPeriod());
		connect();
	}

	/** Forgets the MQTT-SN clients known from an earlier run. */
	public void initMqttsClientVector() {
		mqttsClients.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	private void status(OnHandlerEventListener.ConnectState state) {
		if (null != listener)
			listener.onStatusEvent(state);
	}

	/** Opens the TLS connection and sends CONNECT, unless connected or awaiting CONNACK; on failure retries every reconnect period. */
	private synchronized void connect() {
		// Both flags must be false to proceed, so case 13 clears them before calling in.
		if (connected || connecting)
			return;
		status(OnHandlerEventListener.ConnectState.CONNECTING);
		// Each attempt gets a new broker object, and the old one is simply replaced.
		broker = new TCPBrokerInterface(address);
		broker.setClientId(GWParameters.getGwId());
		try {
			broker.initialize();
			MqttConnect connect = new MqttConnect();
			connect.setClientId(GWParameters.getGwId());
			connect.setWill(GWParameters.getWillTopic(), GWParameters.getWillMessage(), GWParameters.getWillQoS(), false);
			connect.setUserName(GWParameters.getUserName());
			connect.setPassword(GWParameters.getPassword());
			connect.setKeepAlive(GWParameters.getKeepAlivePeriod());
			broker.sendMsg(connect);
			// Set only after the send succeeded. On an exception, lost() resets it instead.
			connecting = true;
		} catch (MqttsException e) {
			GatewayLogger.log(Log.WARN, "GMH connecting failed: " + e.getMessage());
			// A failed open or send takes the same retry path as a dropped connection.
			lost();
		}
	}

	/** The connection is gone: reports it and retries, unless the broker refused the user. */
	private synchronized void lost() {
		connected = false;
		connecting = false;
		awaitingPingResp = false;
		TimerService timers = TimerService.getInstance();
		// Stops pings while there is no session.
		timers.unregister(address, KEEP_ALIVE);
		if (null != broker)
			broker.disconnect();
		status(OnHandlerEventListener.ConnectState.NOT_CONNECTED);
		// Clears any pending retry before registering a new one.
		timers.unregister(address, CONNECT);
		// A CONNACK code of 4 or 5 marks the user invalid, and then no retry is scheduled. Only a
		// control 11 or 13 can then start a new attempt.
		if (null == broker || !broker.getInvalidUser())
			timers.register(address, CONNECT, GWParameters.getReconnectPeriod());
	}

	/**
	 * Send errors are only logged. A failed PINGREQ still leaves awaitingPingResp set, so the next
	 * tick detects the loss.
	 */
	private void send(MqttMessage message) {
		try {
			broker.sendMsg(message);
		} catch (MqttsException e) {
			GatewayLogger.log(Log.WARN, "GMH sending failed: " + e.getMessage());
		}
	}

	@Override
	public void handleControlMessage(ControlMessage message) {
		switch (message.getMsgType()) {
		case 1:
			lost();
			break;
		case KEEP_ALIVE:
			if (!connected)
				break;
			// With a keep-alive period of 60, a tick at 60 sends PINGREQ. If no PINGRESP arrives
			// before the tick at 120, the connection is treated as lost.
			if (awaitingPingResp) {
				GatewayLogger.log(Log.WARN, "GMH no PINGRESP from the broker");
				lost();
			} else {
				awaitingPingResp = true;
				send(new MqttPingReq());
			}
			break;
		case UPLOAD:
			if (null != mqcp)
				mqcp.scheduleMqcpDataMessage();
			break;
		case 7:
		case 8:
			// Removes every timer for this address, including keep-alive, upload and reconnect, so
			// nothing restarts after shutdown.
			TimerService.getInstance().unregister(address);
			// Sends a proper DISCONNECT only when a session exists. Under MQTT this makes the
			// broker discard the will instead of publishing it.
			if (connected)
				send(new MqttDisconnect());
			connected = false;
			connecting = false;
			if (null != broker)
				broker.disconnect();
			status(OnHandlerEventListener.ConnectState.NOT_CONNECTED);
			if (null != listener)
				listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNGWCLIENT);
			break;
		case 10:
			initMqttsClientVector();
			break;
		case CONNECT:
			connect();
			break;
		case 13:
			// Forces the flags off so that connect() does not return early. Keep-alive ticks are
			// ignored while connected is false.
			connected = false;
			connecting = false;
			if (null != broker)
				broker.disconnect();
			connect();
			break;
		default:
			GatewayLogger.log(Log.DEBUG, "GMH control " + message.getMsgType() + " ignored");
		}
	}

	@Override
	public void handleMqttMessage(MqttMessage message) {
		if (message instanceof MqttConnack) {
			MqttConnack connack = (MqttConnack) message;
			// Any non-zero code counts as a refusal. Codes 4 and 5 also block the automatic retry
			// in lost().
			if (0 != connack.getReturnCode()) {
				GatewayLogger.log(Log.WARN, "GMH broker refused the connection: " + connack.getReturnCode());
				broker.setInvalidUser(4 == connack.getReturnCode() || 5 == connack.getReturnCode());
				lost();
				return;
			}
			connected = true;
			connecting = false;
			TimerService timers = TimerService.getInstance();
			// Cancels the pending retry and starts the keep-alive cycle for the new session.
			timers.unregister(address, CONNECT);
			timers.register(address, KEEP_ALIVE, GWParameters.getKeepAlivePeriod());
			status(OnHandlerEventListener.ConnectState.CONNECTED);
			// Fetched after every accepted CONNACK, with the broker of that connection. The shown
			// code never sets mqcp back to null.
			mqcp = MqcpMsgHandler.getInstance(this, GWParameters.getGwId(), broker, context);
			mqcp.initialize();
			mqcp.subscribeTopics();
		} else if (message instanceof MqttPublish) {
			MqttPublish publish = (MqttPublish) message;
			// The gateway acknowledges before handing the message to mqcp. QoS 1 gets PUBACK. QoS
			// 2 gets PUBREC, and the flow finishes when PUBREL arrives below.
			if (1 == publish.getQos())
				send(new MqttPuback(publish.getMsgId()));
			else if (2 == publish.getQos())
				send(new MqttPubRec(publish.getMsgId()));
			if (null != mqcp)
				mqcp.handleMqcpMsg(publish);
		} else if (message instanceof MqttPubRel) {
			// Completes an incoming QoS 2 flow with PUBCOMP of the same packet id.
			send(new MqttPubComp(((MqttPubRel) message).getMsgId()));
			if (null != mqcp)
				mqcp.handleMqcpMsg(message);
		} else if (message instanceof MqttPubRec) {
			// PUBREC answers a QoS 2 publish from the gateway, so the gateway replies with PUBREL.
			send(new MqttPubRel(((MqttPubRec) message).getMsgId()));
		} else if (message instanceof MqttSuback) {
			if (null != mqcp)
				mqcp.handleSubAck((MqttSuback) message);
		} else if (message instanceof MqttPingResp) {
			awaitingPingResp = false;
		} else {
			GatewayLogger.log(Log.VERBOSE, "GMH " + message);
		}
	}

	/** Tells PI that a device joined the household. */
	public void sendHouseholdAckToPi(String devId, String devKey, String macAddr, int unicastAddr, int provisionerAddr, long timeStamp) {
		// Does nothing until the first accepted CONNACK has created mqcp.
		if (null != mqcp)
			mqcp.sendGwHouseholdAck(macAddr, provisionerAddr, devId, devKey, unicastAddr, timeStamp);
	}

	/** Asks PI whether the device may be provisioned. */
	public void sendProvisioningRequestToPi(String devId) {
		// Does nothing until mqcp exists. It passes the gateway's mesh address and a zero byte
		// along with the device id.
		if (null != mqcp)
			mqcp.sendGwProvisionMessage(devId, GWParameters.getMeshAddress(), (byte) 0);
	}
}
