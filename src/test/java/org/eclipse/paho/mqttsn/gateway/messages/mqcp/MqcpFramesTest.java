/*
 * Checks MQCP frame layouts and the pi JSON messages byte by byte. A frame starts with a
 * seven-byte header ('MQCP' and three bytes), has a flag byte at index 7 and length-prefixed data
 * from index 8. The builders and the parsing constructors must agree on this layout.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.paho.mqttsn.gateway.messages.pi.GwHousehold;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiGwProvision;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqcpFramesTest {

	@Test
	public void framesHaveTheHeaderTheFlagAndLengthPrefixedData() {
		byte[] ack = MqcpMessage.ackNackPayload(true);
		assertArrayEquals(new byte[] { 'M', 'Q', 'C', 'P', 1, 0, 4, 1 }, ack);
		assertTrue(new MqcpGwDataXferAck(ack, 2).getAck());
		assertFalse(new MqcpGwDataXferAck(MqcpMessage.ackNackPayload(false), 2).getAck());

		GwMqcpRenewReq request = new GwMqcpRenewReq("gw-9", (byte) 0, 2);
		assertEquals("/gw/v1/cert/renew/gw-9", request.getTopic());
		assertEquals(2, request.getQos());
		byte[] frame = request.toBytes();
		// The id "gw-9" follows as a two-byte length 0,4 and its bytes; the topic is built from
		// the same id.
		assertArrayEquals(new byte[] { 0, 4, 'g', 'w', '-', '9' }, Arrays.copyOfRange(frame, 8, frame.length));

		GwMqcpDataXfer upload = new GwMqcpDataXfer("gw-9", (byte) 0, 2);
		upload.setXferData(new byte[70000]);
		byte[] data = upload.toBytes();
		assertEquals(8 + 4 + 70000, data.length);
		// Transfer data takes a four-byte length: 0x00011170 = 70000, so the frame is 8 + 4 +
		// 70000 bytes.
		assertArrayEquals(new byte[] { 0, 1, 0x11, 0x70 }, Arrays.copyOfRange(data, 8, 12));

		GwMqcpLwt will = new GwMqcpLwt("gw-9", 2);
		will.setFlag((byte) 0);
		assertEquals("/gw/v1/lwt/gw-9", will.getTopic());
		assertEquals(0, new WearMqcpLwt("w", will.toBytes(), 2).getFlag());
	}

	@Test
	public void commandsAndRenewResponsesAreParsed() throws Exception {
		MqcpGwCmdExe command = new MqcpGwCmdExe("gw-9", new byte[] { 'M', 'Q', 'C', 'P', 1, 0, 5, 0, 0, 5, 0, 2, 7, 8 }, 2);
		assertTrue(command.isFound());
		assertEquals(5, command.getCmd());
		assertEquals("/mqcp/gw/v1/cmd/gw-9", command.getTopic());
		// These are rejected: command 6 with empty data, and command 1 with a length of 9 but no
		// bytes after it.
		assertFalse(new MqcpGwCmdExe("gw-9", new byte[] { 'M', 'Q', 'C', 'P', 1, 0, 5, 0, 0, 6, 0, 0 }, 2).isFound());
		assertFalse(new MqcpGwCmdExe("gw-9", new byte[] { 'M', 'Q', 'C', 'P', 1, 0, 5, 0, 0, 1, 0, 9 }, 2).isFound());

		byte[] json = new JSONObject().put("deviceCert", "C").put("intermediateCert", "I").put("renewWindow", 3).toString().getBytes();
		// The frame is the renew-response header, flag 1 at index 7 and a two-byte length at
		// indexes 8 and 9, of which only the low byte is set, so the JSON must stay under 256
		// bytes.
		byte[] frame = Arrays.copyOf(MqcpMessage.MQCP_GW_RENEW_CERT_RSP_HEADER, 10 + json.length);
		frame[7] = 1;
		frame[9] = (byte) json.length;
		System.arraycopy(json, 0, frame, 10, json.length);
		GwMqcpRenewRsp response = new GwMqcpRenewRsp(frame, 2);
		assertArrayEquals("C".getBytes(), response.getClientCert());
		assertEquals(3, (int) response.getRenewWindow());
		assertFalse(response.getInvalidUser());
		// A frame with the not-found header reads as an invalid user.
		assertTrue(new GwMqcpRenewRsp(new MqcpMessage(MqcpMessage.MQCP_NOT_FOUND_HEADER, (byte) 0, 2).toBytes(), 2).getInvalidUser());
	}

	@Test
	public void piMessagesCarryTheirJsonFields() throws Exception {
		// version comes out as "v1" although no argument supplies it.
		JSONObject provision = new JSONObject(new String(new GwProvision(0, "dev-1", "gw-9", 3, (byte) 0, 2).getPayload()));
		assertEquals("dev-1", provision.getString("device_id"));
		assertEquals("gw-9", provision.getString("gateway_id"));
		assertEquals(3, provision.getInt("gateway_address"));
		assertEquals("v1", provision.getString("version"));
		JSONObject household = new JSONObject(new String(new GwHousehold(0, "aa:bb", "gw-9", 1, 5, "dev-1", "key", "hh", 1L).getPayload()));
		assertEquals(5, household.getInt("device_address"));
		assertEquals("key", household.getString("device_key"));
		// result 1 authorizes and result 0 does not; the second object also lacks device_address.
		assertTrue(new PiGwProvision("{\"device_id\":\"d\",\"device_address\":4,\"result\":1}".getBytes()).isAuthorized());
		assertFalse(new PiGwProvision("{\"device_id\":\"d\",\"result\":0}".getBytes()).isAuthorized());
	}
}
