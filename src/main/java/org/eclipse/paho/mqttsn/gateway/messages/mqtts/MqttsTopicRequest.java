/*
 * Parses SUBSCRIBE and UNSUBSCRIBE bodies. The flags are at byte 0 and the message id at bytes
 * 1–2. TopicIdType then decides whether the rest is a topic name or a 2-byte topic id.
 * MqttsException is thrown when the rest does not fit that type, and a body shorter than 3 bytes
 * throws on the reads.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;

/** SUBSCRIBE or UNSUBSCRIBE: flags (QoS, TopicIdType), message id, then a topic name or a topic id. */
public abstract class MqttsTopicRequest extends MqttsMessage {
	private final int qos;
	private final int topicIdType;
	private final int msgId;
	private final String topicName;
	private final int topicId;

	protected MqttsTopicRequest(byte[] data) throws MqttsException {
		super(data);
		qos = qos(body[0]);
		topicIdType = body[0] & 3;
		msgId = u16(body, 1);
		// Type 0 carries a UTF-8 name that must not be empty, and topicId is left at 0.
		if (topicIdType == NORMAL_TOPIC_ID) {
			topicName = text(body, 3);
			topicId = 0;
			if (topicName.isEmpty())
				throw new MqttsException("no topic name");
		} else if (topicIdType == PREDEFINED_TOPIC_ID || topicIdType == SHORT_TOPIC_NAME) {
			// Exactly 2 bytes must follow the message id. A short name is those same bytes read as
			// text; a predefined id has no name.
			if (body.length != 5)
				throw new MqttsException("a topic id takes 2 bytes");
			topicId = u16(body, 3);
			topicName = topicIdType == SHORT_TOPIC_NAME ? text(body, 3) : null;
		} else {
			throw new MqttsException("unknown topic id type " + topicIdType);
		}
	}


	public int getQos() {
		return qos;
	}

	public int getTopicIdType() {
		return topicIdType;
	}

	public int getMsgId() {
		return msgId;
	}

	/** The topic name, or the short topic name; null for a predefined topic id. */
	public String getTopicName() {
		return topicName;
	}

	public int getTopicId() {
		return topicId;
	}
}
