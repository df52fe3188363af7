/*
 * Keeps one client's session state between the two directions. handleMqttsMessage works on what
 * the client sends, handleMqttMessage on what its broker connection returns, and
 * handleControlMessage on gateway events. Topic names and ids live in two mirrored maps filled by
 * topicId. Pending subscribes, publish topic ids and publishes waiting for REGACK are held by
 * message id or topic id until the answer arrives. A CONNECT, optionally followed by WILLTOPIC and
 * WILLMSG, must come before the broker connection exists; until then, messages bound for the
 * broker are dropped.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsUnsuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsg;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsgReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopic;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopicReq;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The gateway's work for one MQTT-SN client (reached by address or by Bluetooth device): its session is carried
 * to the broker as an MQTT 3.1.1 connection of its own. CONNECT (with will topic and message), REGISTER and topic
 * ids both ways, PUBLISH at QoS 0, 1 and 2 both ways, SUBSCRIBE, UNSUBSCRIBE, PINGREQ and DISCONNECT are
 * translated, and the answers go back through the client interface. Control 7, 8 and 9 end the session without
 * DISCONNECT, so the broker publishes the client's will; a lost broker connection (1) disconnects the client.
 */
public class ClientMsgHandler implements MsgHandler {
	/**
	 * Only one of address and device is set, depending on the constructor used. Wherever both are
	 * tested, device is checked first.
	 */
	private final ClientAddress address;
	private final BluetoothDevice device;
	private OnHandlerEventListener listener;
	/**
	 * Null until an MQTT-SN message arrives with a client interface; until then, reply drops
	 * everything.
	 */
	private ClientInterface client;
	/**
	 * Null before CONNECT, after a failed connect and after every session end; toBroker then drops
	 * messages silently.
	 */
	private TCPBrokerInterface broker;
	/**
	 * The latest CONNECT. openBroker reads the client id and duration from it.
	 */
	private MqttsConnect connect;
	private MqttsWillTopic willTopic;
	/**
	 * Starts empty. Only WILLMSG replaces it, so it keeps its last value across CONNECTs.
	 */
	private byte[] willMessage = new byte[0];
	/**
	 * The two maps mirror each other: topicId writes both together, and CONNECT clears both
	 * together, so a name and its id resolve in either direction.
	 */
	private final Map<Integer, String> topicNames = new HashMap<Integer, String>();
	private final Map<String, Integer> topicIds = new HashMap<String, Integer>();
	/**
	 * Maps a client publish's message id to its topic id, so the broker's PUBACK can name the
	 * topic again in the MQTT-SN PUBACK.
	 */
	private final Map<Integer, Integer> publishTopics = new HashMap<Integer, Integer>();
	/**
	 * SUBSCRIBEs already sent to the broker, held by message id until the matching SUBACK returns.
	 */
	private final Map<Integer, MqttsSubscribe> subscriptions = new HashMap<Integer, MqttsSubscribe>();
	/**
	 * Broker publishes to topics the client had no id for, held under the new topic id until the
	 * client's REGACK.
	 */
	private final Map<Integer, List<MqttsPublish>> awaitingRegack = new HashMap<Integer, List<MqttsPublish>>();
	/**
	 * Ids start at 1 and only grow. A clean-session CONNECT empties the maps but does not reset
	 * the counter, so ids are not reused.
	 */
	private int nextTopicId = 1;

	public ClientMsgHandler(ClientAddress address) {
		this.address = address;
		this.device = null;
	}

	public ClientMsgHandler(BluetoothDevice device) {
		this.address = null;
		this.device = device;
	}

	public void registerListener(OnHandlerEventListener listener) {
		this.listener = listener;
	}

	private String name() {
		// Used only in log lines: the device's address, or else the client id.
		return null != device ? device.getAddress() : address.getId();
	}

	@Override
	public void initialize(Context context) {
		GatewayLogger.log(Log.DEBUG, "CMH client " + name());
	}

	/**
	 * Dropped silently until a client interface is known.
	 */
	private void reply(MqttsMessage message) {
		if (null == client)
			return;
		if (null != device)
			client.sendMsg(device, message);
		else
			client.sendMsg(address, message);
	}

	private void toBroker(MqttMessage message) {
		// A send failure is only logged: the broker stays in place and the caller is not told.
		try {
			if (null != broker)
				broker.sendMsg(message);
		} catch (MqttsException e) {
			GatewayLogger.log(Log.WARN, "CMH " + name() + " sending to the broker failed: " + e.getMessage());
		}
	}

	/**
	 * A name keeps its id until the maps are cleared. For example, topic a then topic b get 1 and
	 * 2, and asking for a again gives 1.
	 */
	private synchronized int topicId(String topicName) {
		Integer id = topicIds.get(topicName);
		if (null == id) {
			id = nextTopicId++;
			topicIds.put(topicName, id);
			topicNames.put(id, topicName);
		}
		return id;
	}

	/** Opens the client's own connection to the broker and sends its CONNECT. */
	private void openBroker() {
		// Any earlier connection is closed first, so a repeated CONNECT replaces it instead of
		// leaving two open.
		closeBroker();
		broker = null != device ? new TCPBrokerInterface(device) : new TCPBrokerInterface(address);
		MqttConnect mqtt = new MqttConnect();
		mqtt.setClientId(connect.getClientId());
		// The MQTT-SN duration is passed through unchanged as the MQTT keep-alive.
		mqtt.setKeepAlive(connect.getDuration());
		// A will is set only when a WILLTOPIC with a non-empty topic arrived after the latest
		// CONNECT. The will message may have come from an earlier session.
		if (null != willTopic && !willTopic.getWillTopic().isEmpty())
			mqtt.setWill(willTopic.getWillTopic(), willMessage, willTopic.getQos(), willTopic.isRetain());
		try {
			broker.initialize();
			// The CONNECT is sent right after setup; the CONNACK comes back later through
			// handleMqttMessage.
			broker.sendMsg(mqtt);
		} catch (MqttsException e) {
			GatewayLogger.log(Log.WARN, "CMH " + name() + " connecting to the broker failed: " + e.getMessage());
			// On failure the broker is discarded and the client gets a CONNACK with
			// REJECTED_CONGESTION at once.
			broker = null;
			reply(new MqttsConnack(MqttsMessage.REJECTED_CONGESTION));
		}
	}

	/** Closes the broker connection; its socket too, so that a reader blocked on it ends. */
	private void closeBroker() {
		if (null != broker) {
			broker.disconnect();
			broker.closeIOhandles();
		}
		// Cleared even when nothing was open, so every caller sees no broker afterwards.
		broker = null;
	}

	/** An MQTT-SN message from the client; answers go back through the client interface that came with it. */
	public void handleMqttsMessage(MqttsMessage message, ClientInterface clientInterface) {
		// A null interface keeps the one seen before, so the message is still answered through it.
		if (null != clientInterface)
			client = clientInterface;
		if (message instanceof MqttsConnect) {
			connect = (MqttsConnect) message;
			// Each CONNECT forgets the previous will topic; only a WILLTOPIC that follows it sets
			// a new one.
			willTopic = null;
			// A clean session drops the registered topics only. Pending subscribes, publish ids
			// and publishes waiting for REGACK are kept.
			if (connect.isCleanSession()) {
				topicIds.clear();
				topicNames.clear();
			}
			// With a will, the exchange runs CONNECT, WILLTOPICREQ, WILLTOPIC, WILLMSGREQ,
			// WILLMSG, and only then the broker CONNECT.
			if (connect.isWill())
				reply(new MqttsWillTopicReq());
			else
				openBroker();
		} else if (message instanceof MqttsWillTopic) {
			willTopic = (MqttsWillTopic) message;
			reply(new MqttsWillMsgReq());
		} else if (message instanceof MqttsWillMsg) {
			willMessage = ((MqttsWillMsg) message).getWillMsg();
			openBroker();
		} else if (message instanceof MqttsRegister) {
			MqttsRegister register = (MqttsRegister) message;
			// Registration is always accepted; a name already known gets back its existing id.
			reply(new MqttsRegack(topicId(register.getTopicName()), register.getMsgId(), MqttsMessage.ACCEPTED));
		} else if (message instanceof MqttsRegack) {
			// The client's REGACK releases the publishes held under that topic id, in order. A
			// REGACK for an id with nothing waiting does nothing.
			List<MqttsPublish> waiting = awaitingRegack.remove(((MqttsRegack) message).getTopicId());
			if (null != waiting)
				for (MqttsPublish publish : waiting)
					reply(publish);
		} else if (message instanceof MqttsPublish) {
			publish((MqttsPublish) message);
		} else if (message instanceof MqttsPuback) {
			toBroker(new MqttPuback(((MqttsPuback) message).getMsgId()));
		} else if (message instanceof MqttsPubRec) {
			toBroker(new MqttPubRec(((MqttsPubRec) message).getMsgId()));
		} else if (message instanceof MqttsPubRel) {
			toBroker(new MqttPubRel(((MqttsPubRel) message).getMsgId()));
		} else if (message instanceof MqttsPubComp) {
			toBroker(new MqttPubComp(((MqttsPubComp) message).getMsgId()));
		} else if (message instanceof MqttsSubscribe) {
			MqttsSubscribe subscribe = (MqttsSubscribe) message;
			// A predefined topic id is refused with REJECTED_INVALID_TOPIC_ID and granted QoS 0,
			// and it never reaches the broker. Every other id type goes to the broker by its topic
			// name.
			String topic = subscribe.getTopicIdType() == MqttsMessage.PREDEFINED_TOPIC_ID ? null : subscribe.getTopicName();
			if (null == topic) {
				reply(new MqttsSuback(0, subscribe.getTopicId(), subscribe.getMsgId(), MqttsMessage.REJECTED_INVALID_TOPIC_ID));
				return;
			}
			// Kept by message id so the SUBACK can rebuild the MQTT-SN answer from it.
			subscriptions.put(subscribe.getMsgId(), subscribe);
			MqttSubscribe mqtt = new MqttSubscribe();
			mqtt.setMsgId(subscribe.getMsgId());
			mqtt.setTopicName(topic);
			// A negative QoS, such as -1, is raised to 0 for MQTT.
			mqtt.setRequestedQoS(Math.max(0, subscribe.getQos()));
			toBroker(mqtt);
		} else if (message instanceof MqttsUnsubscribe) {
			MqttsUnsubscribe unsubscribe = (MqttsUnsubscribe) message;
			toBroker(new MqttUnsubscribe(unsubscribe.getMsgId(), unsubscribe.getTopicName()));
		} else if (message.getMsgType() == MqttsMessage.PINGREQ) {
			// The ping is forwarded and answered at once, without waiting for the broker's
			// PINGRESP.
			toBroker(new MqttPingReq());
			reply(new MqttsPingResp());
		} else if (message instanceof MqttsDisconnect) {
			// DISCONNECT is sent before the connection is closed, so the broker ends the session
			// normally and discards the will.
			toBroker(new MqttDisconnect());
			closeBroker();
			reply(new MqttsDisconnect());
		} else {
			GatewayLogger.log(Log.DEBUG, "CMH " + name() + " " + message + " ignored");
		}
	}

	private void publish(MqttsPublish publish) {
		// Only short topic names and normal topic ids are resolved. A predefined id, an
		// unregistered normal id or a missing broker all lead to the rejection below.
		String topic = publish.getTopicIdType() == MqttsMessage.SHORT_TOPIC_NAME ? publish.getShortTopicName()
				: publish.getTopicIdType() == MqttsMessage.NORMAL_TOPIC_ID ? topicNames.get(publish.getTopicId()) : null;
		if (null == topic || null == broker) {
			// QoS 0 and -1 publishes are dropped without an answer. QoS 1 and 2 get a PUBACK with
			// REJECTED_INVALID_TOPIC_ID, even when the cause is the missing broker.
			if (publish.getQos() > 0)
				reply(new MqttsPuback(publish.getTopicId(), publish.getMsgId(), MqttsMessage.REJECTED_INVALID_TOPIC_ID));
			return;
		}
		MqttPublish mqtt = new MqttPublish();
		mqtt.setTopicName(topic);
		mqtt.setQos(Math.max(0, publish.getQos()));
		mqtt.setRetain(publish.isRetain());
		mqtt.setMsgId(publish.getMsgId());
		mqtt.setPayload(publish.getData());
		// Recorded whatever the QoS. An entry leaves the map only when the broker's PUBACK or
		// PUBCOMP for that message id arrives.
		publishTopics.put(publish.getMsgId(), publish.getTopicId());
		toBroker(mqtt);
	}

	/** An MQTT message from the client's broker connection. */
	@Override
	public void handleMqttMessage(MqttMessage message) {
		if (message instanceof MqttConnack) {
			// Return code 0 maps to ACCEPTED; any other code becomes REJECTED_NOT_SUPPORTED.
			int code = ((MqttConnack) message).getReturnCode();
			reply(new MqttsConnack(0 == code ? MqttsMessage.ACCEPTED : MqttsMessage.REJECTED_NOT_SUPPORTED));
		} else if (message instanceof MqttPuback) {
			int id = ((MqttPuback) message).getMsgId();
			// The topic id comes from the client publish with the same message id; if none was
			// recorded, 0 is sent.
			Integer topic = publishTopics.remove(id);
			reply(new MqttsPuback(null == topic ? 0 : topic, id, MqttsMessage.ACCEPTED));
		} else if (message instanceof MqttPubRec) {
			reply(new MqttsPubRec(((MqttPubRec) message).getMsgId()));
		} else if (message instanceof MqttPubComp) {
			// The QoS 2 exchange ends here, so its topic record is dropped.
			publishTopics.remove(((MqttPubComp) message).getMsgId());
			reply(new MqttsPubComp(((MqttPubComp) message).getMsgId()));
		} else if (message instanceof MqttPubRel) {
			reply(new MqttsPubRel(((MqttPubRel) message).getMsgId()));
		} else if (message instanceof MqttSuback) {
			MqttSuback suback = (MqttSuback) message;
			// A SUBACK with no matching SUBSCRIBE is ignored.
			MqttsSubscribe subscribe = subscriptions.remove(suback.getMsgId());
			if (null == subscribe)
				return;
			String topic = subscribe.getTopicName();
			// For a normal topic name containing + or #, no single id can stand for all matches,
			// so 0 is sent. For example, a/+ gives 0 while a/b gets its id from topicId. Other id
			// types echo the client's topic id.
			boolean wildcard = subscribe.getTopicIdType() == MqttsMessage.NORMAL_TOPIC_ID && (topic.contains("#") || topic.contains("+"));
			int topicId = subscribe.getTopicIdType() != MqttsMessage.NORMAL_TOPIC_ID ? subscribe.getTopicId() : wildcard ? 0 : topicId(topic);
			// The granted QoS is the one requested, with a negative value raised to 0; it is not
			// read from the broker's SUBACK.
			reply(new MqttsSuback(Math.max(0, subscribe.getQos()), topicId, suback.getMsgId(), MqttsMessage.ACCEPTED));
		} else if (message instanceof MqttUnsuback) {
			reply(new MqttsUnsuback(((MqttUnsuback) message).getMsgId()));
		} else if (message instanceof MqttPublish) {
			MqttPublish publish = (MqttPublish) message;
			String topic = publish.getTopicName();
			// Tested before topicId is called, because topicId adds the name and would make every
			// topic look known.
			boolean known = topicIds.containsKey(topic);
			int id = topicId(topic);
			MqttsPublish out = new MqttsPublish(publish.getQos(), publish.isRetain(), MqttsMessage.NORMAL_TOPIC_ID, id, publish.getMsgId(), publish.getPayload());
			// A publish to a known topic goes out at once. For a new topic, a REGISTER carrying
			// the broker's message id goes first, and the publish waits in awaitingRegack until
			// the client's REGACK.
			if (known) {
				reply(out);
			} else {
				List<MqttsPublish> waiting = new ArrayList<MqttsPublish>();
				waiting.add(out);
				awaitingRegack.put(id, waiting);
				reply(new MqttsRegister(id, publish.getMsgId(), topic));
			}
		}
	}

	@Override
	public void handleControlMessage(ControlMessage message) {
		switch (message.getMsgType()) {
		// Broker connection lost: it is closed and the client is told with a DISCONNECT.
		case 1:
			GatewayLogger.log(Log.DEBUG, "CMH " + name() + " lost its broker connection");
			closeBroker();
			reply(new MqttsDisconnect());
			break;
		case 7:
		case 8:
		case 9:
			GatewayLogger.log(Log.DEBUG, "CMH " + name() + " session ends (control " + message.getMsgType() + ")");
			// Only the broker side is closed. Topic maps and the client interface stay, so a later
			// CONNECT on this same handler reuses them.
			closeBroker();
			break;
		default:
			GatewayLogger.log(Log.DEBUG, "CMH " + name() + " control " + message.getMsgType() + " ignored");
		}
	}
}
