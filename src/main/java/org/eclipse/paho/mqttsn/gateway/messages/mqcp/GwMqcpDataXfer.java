package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

/** The gateway's event-log upload, on /gw/v1/data/<gwId>: 4-byte big-endian length, then the data. */
public class GwMqcpDataXfer extends MqcpMessage {
	/**
	 * Starts empty, so an upload without setXferData encodes as four zero length bytes.
	 */
	private byte[] data = new byte[0];

	/**
	 * Builds the gateway's event-log upload as an MQCP frame whose data is a 4-byte big-endian
	 * length followed by the log bytes.
	 */
	public GwMqcpDataXfer(String gwId, byte flag, int qos) {
		super(MQCP_GW_DATA_XFER_HEADER, flag, qos);
		topic = String.format("/gw/v1/data/%s", gwId);
	}

	public void setXferData(byte[] data) {
		this.data = data;
	}

	@Override
	public byte[] encodeData() {
		byte[] out = new byte[4 + data.length];
		// Writes the length most significant byte first. A length of 258 gives 0, 0, 1, 2.
		for (int i = 0; i < 4; i++)
			out[i] = (byte) (data.length >> (24 - 8 * i));
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}
}
