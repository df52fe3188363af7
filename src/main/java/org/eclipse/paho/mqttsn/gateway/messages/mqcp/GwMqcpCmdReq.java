/*
 * Builds the gateway's reply to a remote command as an ACK/NACK frame. It adds no data, so the
 * frame is 8 bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/** The gateway's answer to a remote command, on /gw/v1/cmd/<gwId>: an ACK or NACK frame. */
public class GwMqcpCmdReq extends MqcpMessage {
	public GwMqcpCmdReq(String gwId, byte flag, int qos) {
		super(MQCP_ACK_NACK_HEADER, flag, qos);
		topic = String.format("/gw/v1/cmd/%s", gwId);
	}
}
