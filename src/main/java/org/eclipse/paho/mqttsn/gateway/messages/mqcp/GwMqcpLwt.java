/*
 * Builds the gateway's last-will MQCP frame with a length-prefixed UTF-8 gateway id as its data.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.nio.charset.StandardCharsets;

/** The gateway's last will, on /gw/v1/lwt/<gwId>: flag 0 offline, 1 online; data = the gateway id. */
public class GwMqcpLwt extends MqcpMessage {
	private final String gwId;

	public GwMqcpLwt(String gwId, int qos) {
		// The flag is fixed at 1 here. setFlag can change it later.
		super(MQCP_LWT_HEADER, (byte) 1, qos);
		this.gwId = gwId;
		topic = String.format("/gw/v1/lwt/%s", gwId);
	}

	@Override
	public byte[] encodeData() {
		// For a gateway id of "gw01", the data is 0x00 0x04 followed by the 4 id bytes.
		return withLength(gwId.getBytes(StandardCharsets.UTF_8));
	}
}
