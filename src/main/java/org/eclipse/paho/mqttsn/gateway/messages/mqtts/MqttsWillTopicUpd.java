/*
 * Reads a WILLTOPICUPD. The flags are at body byte 0 and the topic is UTF-8 after it. An empty
 * body gives QoS 0, no Retain and an empty topic.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLTOPICUPD: flags (QoS, Retain) and the will topic; empty deletes the will. */
public class MqttsWillTopicUpd extends MqttsMessage {

	public MqttsWillTopicUpd(byte[] data) {
		super(data);
	}


	public int getQos() {
		return body.length == 0 ? 0 : qos(body[0]);
	}

	public boolean isRetain() {
		return body.length > 0 && (body[0] & 0x10) != 0;
	}

	public String getWillTopic() {
		return text(body, 1);
	}
}
