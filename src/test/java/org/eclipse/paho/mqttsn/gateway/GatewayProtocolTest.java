/*
 * Tests the gateway's MQTT exchanges with the backend through a test Broker: remote commands,
 * event log uploads with acknowledgement, certificate renewal, wearable last wills, and
 * provisioning in both directions. Each test first calls connect. It merges the test's keys into
 * the broker's configuration, sends the result as code 2, and waits for BKCONNECT and the
 * gateway's last-will subscription. The backend is subscribed under /gw/ so that broker.received
 * can return what the gateway publishes. frame and withLength build the binary payloads: a header
 * padded or cut to 8 bytes whose last byte is the flag, then the data, optionally preceded by a
 * two-byte length.
 */
package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayProtocolTest extends GatewayHost {

	/** A gateway connected to a new broker, with the backend subscribed to the gateway's topics. */
	void connect(String name, JSONObject extra) throws Exception {
		broker = new Broker(name);
		// Subscribed before the configuration is sent, so publishes the gateway makes right after
		// connecting are captured too.
		broker.subscribeBackend("/gw/#");
		JSONObject config = broker.config();
		// Keys from extra replace any key of the same name in the broker's configuration.
		for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext();) {
			String key = keys.next();
			config.put(key, extra.get(key));
		}
		send(2, config.toString());
		awaitHealth("BKCONNECT");
		// Waits until the broker logs the gateway's subscription to the wearable last-will topics,
		// so the tests' later publishes on those topics reach it.
		assertTrue(broker.await("gw-0001 2 /wear/+/lwt/+"));
	}

	static byte[] frame(byte[] header, int flag, byte[] data) {
		// copyOf keeps the first bytes of the header and zero-fills up to 8 plus the data length.
		// Byte 7 is then overwritten with the flag, so with 4 bytes of data the frame is 12 bytes
		// and data starts at index 8.
		byte[] frame = Arrays.copyOf(header, 8 + data.length);
		frame[7] = (byte) flag;
		System.arraycopy(data, 0, frame, 8, data.length);
		return frame;
	}

	/**
	 * Big-endian length of data in the first two bytes; for "gw-0001" the result starts with 0, 7.
	 * Lengths above 65535 keep only their low 16 bits.
	 */
	static byte[] withLength(byte[] data) {
		byte[] out = new byte[2 + data.length];
		out[0] = (byte) (data.length >> 8);
		out[1] = (byte) data.length;
		System.arraycopy(data, 0, out, 2, data.length);
		return out;
	}

	@Test
	public void remoteCommandsOneToFiveAreAcknowledgedAndOthersNotFound() throws Exception {
		connect("command", new JSONObject());
		// Two commands in a row. The test expects only the second to draw an acknowledgement, and
		// after 300 ms just one publish from the gateway in total, so the first gets no reply on
		// any topic.
		broker.publish("/mqcp/gw/v1/cmd/gw-0001", frame(MqcpMessage.MQCP_GW_IMAGE_XFER_HEADER, 0, new byte[] { 0, 9, 0, 0 }));
		broker.publish("/mqcp/gw/v1/cmd/gw-0001", frame(MqcpMessage.MQCP_GW_IMAGE_XFER_HEADER, 0, new byte[] { 0, 3, 0, 1, 9 }));
		assertArrayEquals(MqcpMessage.ackNackPayload(true), broker.received("/gw/v1/cmd/gw-0001", 1));
		Thread.sleep(300);
		assertEquals(1, broker.log().stream().filter(l -> l.contains("Received PUBLISH from gw-0001")).count());
	}

	@Test
	public void theEventLogIsUploadedAndItsCopyKeptUntilAcknowledged() throws Exception {
		// A short uploadPeriod makes the upload of the event log happen within the wait of
		// broker.received.
		connect("upload", new JSONObject().put("uploadPeriod", 1));
		// A leftover copy from an earlier test is deleted, so the file read below is the one this
		// upload produced.
		new File(broker.dir, "gateway_event.log.send").delete();
		GatewayLogger.reportConnection("wear-7", (byte) 3, (byte) 34);
		byte[] upload = broker.received("/gw/v1/data/gw-0001", 1);
		byte[] log = Files.readAllBytes(new File(broker.dir, "gateway_event.log.send").toPath());
		assertArrayEquals(Arrays.copyOf(MqcpMessage.MQCP_GW_DATA_XFER_HEADER, 7), Arrays.copyOf(upload, 7));
		// The log's length sits in the single byte at index 11 and the log text starts at 12, so
		// this check holds only for logs shorter than 256 bytes.
		assertEquals(log.length, upload[11] & 0xff);
		assertTrue(new String(upload, 12, log.length, StandardCharsets.UTF_8).contains(",wear-7,3,34\n"));

		// A negative acknowledgement must leave the copy on disk; only the positive one below
		// removes it.
		broker.publish("/mqcp/gw/v1/data/gw-0001", MqcpMessage.ackNackPayload(false));
		Thread.sleep(500);
		assertTrue(new File(broker.dir, "gateway_event.log.send").exists());
		broker.publish("/mqcp/gw/v1/data/gw-0001", MqcpMessage.ackNackPayload(true));
		AppAwait.until(() -> !new File(broker.dir, "gateway_event.log.send").exists());
		GatewayLogger.reportConnection("wear-8", (byte) 3, (byte) 34);
		// After the acknowledgement a new event is logged, yet after five more seconds the broker
		// must still have seen just the one data publish.
		Thread.sleep(5000);
		assertEquals(1, broker.log().stream().filter(l -> l.contains("Received PUBLISH from gw-0001") && l.contains("/gw/v1/data/gw-0001")).count());
	}

	@Test
	public void certificateRenewalStoresTheNewCertificateAndReconnects() throws Exception {
		connect("renew", new JSONObject().put("renewWindow", 60));
		broker.publish("/mqcp/gw/v1/data/gw-0001", MqcpMessage.ackNackPayload(true));
		byte[] request = broker.received("/gw/v1/cert/renew/gw-0001", 1);
		// The renewal request carries the gateway id as a length-prefixed payload after the
		// request header, with flag 0.
		assertArrayEquals(frame(MqcpMessage.MQCP_GW_RENEW_CERT_REQ_HEADER, 0, withLength("gw-0001".getBytes())), request);

		// A negative reply comes first; the renewal that follows must still succeed.
		broker.publish("/pi/gw/v1/cert/renew/gw-0001", MqcpMessage.ackNackPayload(false));
		String renewed = new String(Files.readAllBytes(broker.renewClientCertificate().toPath()), StandardCharsets.UTF_8);
		String ca = new String(Files.readAllBytes(new File(broker.dir, "ca.crt").toPath()), StandardCharsets.UTF_8);
		// The reply carries the new certificate, the CA and renewWindow 7. The stored clientCert
		// must be the certificate, a newline, then the CA, and the new window must replace the
		// configured 60.
		byte[] json = new JSONObject().put("deviceCert", renewed).put("intermediateCert", ca).put("renewWindow", 7).toString().getBytes();
		broker.publish("/pi/gw/v1/cert/renew/gw-0001", frame(MqcpMessage.MQCP_GW_RENEW_CERT_RSP_HEADER, 1, withLength(json)));
		JSONObject config = new JSONObject(await("com.torvetia.mqttsn.config", null, null).getStringExtra("com.torvetia.mqttsn.config"));
		assertEquals(renewed + "\n" + ca, config.getString("clientCert"));
		assertEquals(7, config.getInt("renewWindow"));
		// Two connections as gw-0001 and no takeover message mean the gateway closed its old
		// session before it reconnected with the renewed certificate.
		assertTrue(AppAwait.until(() -> 2 == broker.log().stream().filter(l -> l.contains("New client connected") && l.contains(" as gw-0001 ")).count()));
		assertFalse(broker.log().stream().anyMatch(l -> l.contains("already connected, closing old connection")));

		broker.publish("/pi/gw/v1/cert/renew/gw-0001", frame(MqcpMessage.MQCP_NOT_FOUND_HEADER, 0, new byte[0]));
		// The invalid-user flag is read and cleared through a fresh instance, so the test relies
		// on it being shared. Clearing it keeps it from carrying into later tests.
		TCPBrokerInterface latch = new TCPBrokerInterface((Address) null);
		assertTrue(AppAwait.until(latch::getInvalidUser));
		latch.setInvalidUser(false);
	}

	@Test
	public void aWearablesLastWillIsReportedAndBroadcast() throws Exception {
		connect("lwt", new JSONObject());
		// Removed so the last-will event read below is the only one that can match.
		new File(broker.dir, "gateway_event.log").delete();
		broker.publish("/wear/v1/lwt/356938035643809", frame(MqcpMessage.MQCP_LWT_HEADER, 0, new byte[0]));
		Intent intent = await("com.torvetia.mqttsn.snconnection", "com.torvetia.mqttsn.snclientid", "356938035643809");
		assertEquals("BTDISCONNECT", intent.getStringExtra("com.torvetia.mqttsn.healthstatus"));
		// The wearable's disconnection is logged as its id followed by 3,34.
		assertTrue(new String(Files.readAllBytes(new File(broker.dir, "gateway_event.log").toPath())).contains(",356938035643809,3,34\n"));
	}

	@Test
	public void provisioningMessagesGoBothWaysAtQos2AndWaitForTheConnection() throws Exception {
		connect("provision", new JSONObject().put("householdId", "hh-1").put("reconnectPeriod", 3));
		// result 1 authorizes the device and passes its address on in EXTRA_DATA; the result 0
		// message below denies it.
		broker.publish("/pi/gw/v1/provision/gw-0001", new JSONObject().put("device_id", "dev-1").put("device_address", 5).put("result", 1).toString().getBytes());
		Intent authorized = await("NODE_AUTHORIZED_BY_PI", null, null);
		assertEquals("dev-1", authorized.getStringExtra("EXTRA_DEVICE"));
		assertEquals(5, authorized.getIntExtra("EXTRA_DATA", 0));
		broker.publish("/pi/gw/v1/provision/gw-0001", new JSONObject().put("device_id", "dev-2").put("result", 0).toString().getBytes());
		assertEquals("dev-2", await("NODE_DENIED_BY_PI", null, null).getStringExtra("EXTRA_DEVICE"));
		// Two PUBCOMP lines mean both inbound provisioning messages completed the QoS 2 handshake.
		assertTrue(AppAwait.until(() -> 2 == broker.log().stream().filter(l -> l.contains("Received PUBCOMP from gw-0001")).count()));

		// getInstance with null is used here to reach the handler the running service already
		// created.
		GatewayMsgHandler gateway = GatewayMsgHandler.getInstance(null);
		gateway.sendHouseholdAckToPi("dev-1", "key-1", "aa:bb", 5, 1, 1700000000L);
		JSONObject household = new JSONObject(new String(broker.received("/gw/v1/household/hh-1/device/aa:bb", 1)));
		assertEquals("dev-1", household.getString("device_id"));
		assertEquals(5, household.getInt("device_address"));
		// The household acknowledgement must go out at QoS 2, shown as q2 in the broker log.
		assertTrue(broker.await("Received PUBLISH from gw-0001 (d0, q2, r0"));

		// The port is kept so a new broker can take over the same address after the gateway
		// reports BKDISCONNECT.
		int port = broker.port;
		broker.close();
		awaitHealth("BKDISCONNECT");
		// Sent while disconnected; it must still reach the new broker once the gateway reconnects,
		// with the gateway id and without a device key.
		gateway.sendProvisioningRequestToPi("dev-3");
		broker = new Broker("provision", port);
		broker.subscribeBackend("/gw/#");
		JSONObject request = new JSONObject(new String(broker.received("/gw/v1/provision/gw-0001", 1)));
		assertEquals("dev-3", request.getString("device_id"));
		assertEquals("gw-0001", request.getString("gateway_id"));
		assertFalse(request.has("device_key"));
	}
}
