/*
 * A WILLTOPICREQ with no variable part, built with just its type or parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/** WILLTOPICREQ: the gateway asks for the will topic. */
public class MqttsWillTopicReq extends MqttsMessage {

	public MqttsWillTopicReq() {
		super(WILLTOPICREQ);
	}

	public MqttsWillTopicReq(byte[] data) {
		super(data);
	}

}
