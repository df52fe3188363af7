/*
 * An UNSUBSCRIBE whose parsing and checks are all done by MqttsTopicRequest. A request that does
 * not fit throws MqttsException.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;

/** UNSUBSCRIBE: flags (QoS, TopicIdType), message id, then a topic name or a topic id. */
public class MqttsUnsubscribe extends MqttsTopicRequest {
	public MqttsUnsubscribe(byte[] data) throws MqttsException {
		super(data);
	}
}
