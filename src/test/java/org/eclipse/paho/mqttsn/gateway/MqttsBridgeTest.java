/*
 * Drives the gateway's MQTT-SN handling end to end without a radio. deliver puts MqttsMessage
 * objects on the BLEDispatcher as if a Bluetooth device had sent them. Wearables records every
 * reply sent to a device as an address-plus-hex line, and the broker helper checks what reached
 * MQTT. The sn helpers build raw packets, so each expectation is written as the exact bytes the
 * gateway must send back. The last test checks the message codecs directly.
 */
package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsg;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopic;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MqttsBridgeTest extends GatewayHost {

	/** The wearable's side: what the gateway sent to each device, as MQTT-SN bytes. */
	static class Wearables implements ClientInterface {
		/**
		 * Lines look like "00:11:22:33:44:55 030500". A copy-on-write list lets the test search
		 * and remove lines while the gateway adds them.
		 */
		final List<String> sent = new CopyOnWriteArrayList<String>();

		@Override
		public void initialize(Context context) {
		}

		/**
		 * Only the per-device sendMsg records anything, so replies routed by ClientAddress or
		 * broadcast never reach expect.
		 */
		@Override
		public void sendMsg(ClientAddress address, MqttsMessage message) {
		}

		@Override
		public void sendMsg(BluetoothDevice device, MqttsMessage message) {
			sent.add(device.getAddress() + " " + hex(message.toBytes()));
		}

		@Override
		public void broadcastMsg(MqttsMessage message) {
		}

		@Override
		public void broadcastMsg(int radius, MqttsMessage message) {
		}

		/** Waits for the device to get these MQTT-SN bytes (after what it got before). */
		void expect(BluetoothDevice device, int... bytes) throws InterruptedException {
			String line = device.getAddress() + " " + hex(sn(bytes));
			// remove succeeds only once the line has arrived, and it takes the line out, so one
			// reply never satisfies two expects; an identical later reply must be expected again.
			assertTrue(line + " not in " + sent, AppAwait.until(() -> sent.remove(line)));
		}
	}

	final Wearables wearables = new Wearables();

	static String hex(byte[] bytes) {
		// Two lowercase hex digits per byte; %02x prints a negative byte as its unsigned value, so
		// (byte) 0x80 gives "80".
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b));
		return text.toString();
	}

	/** An MQTT-SN packet: the 1-byte length, then the given type and fields. */
	static byte[] sn(int... bytes) {
		// The length counts itself, so sn(0x16) gives {0x02, 0x16}; each int is cut to its low
		// byte.
		byte[] packet = new byte[bytes.length + 1];
		packet[0] = (byte) packet.length;
		for (int i = 0; i < bytes.length; i++)
			packet[i + 1] = (byte) bytes[i];
		return packet;
	}

	static byte[] sn(int type, int[] head, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length byte is written as 0 and patched at the end, because the UTF-8 byte count is
		// only known then; sn(0x09, {}, "gone") gives 06 09 67 6f 6e 65.
		out.write(0);
		out.write(type);
		for (int b : head)
			out.write(b);
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		out.write(t, 0, t.length);
		byte[] packet = out.toByteArray();
		packet[0] = (byte) packet.length;
		return packet;
	}

	/** Delivers an MQTT-SN message from the device as MeshClientInterface does. */
	void deliver(BluetoothDevice device, MqttsMessage mqtts) {
		Message message = new Message(device);
		// Wearables is set as the client interface; the expects below rely on the gateway
		// answering through it with the same BluetoothDevice.
		message.setType(1);
		message.setMqttsMessage(mqtts);
		message.setClientInterface(wearables);
		BLEDispatcher.getInstance().putMessage(message);
	}

	void connect(BluetoothDevice device, String clientId) throws Exception {
		// This is a CONNECT with flags 0x0C (will and clean session), protocol id 1 and a 30 s
		// duration. The gateway then asks for the will topic (0x06) and the will message (0x08)
		// before it sends CONNACK 0x05 with code 0, so each step waits for its request.
		deliver(device, new MqttsConnect(sn(0x04, new int[] { 0x0C, 0x01, 0, 30 }, clientId)));
		wearables.expect(device, 0x06);
		deliver(device, new MqttsWillTopic(sn(0x07, new int[] { 0x20 }, "/wear/v1/lwt/" + clientId)));
		wearables.expect(device, 0x08);
		deliver(device, new MqttsWillMsg(sn(0x09, new int[0], "gone")));
		wearables.expect(device, 0x05, 0x00);
	}

	@Test
	public void aWearablesSessionReachesTheBroker() throws Exception {
		broker = new Broker("bridge");
		broker.subscribeBackend("/wear/#");
		send(2, broker.config().toString());
		awaitHealth("BKCONNECT");
		BluetoothDevice wear = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		connect(wear, "wear-1");
		assertTrue(broker.await("as wear-1 (p2, c1, k30)"));

		// REGISTER uses topic id 0 and message id 1; the expected REGACK assigns topic id 1, which
		// the PUBLISH packets below use.
		deliver(wear, new MqttsRegister(sn(0x0A, new int[] { 0, 0, 0, 1 }, "/wear/v1/data/123")));
		wearables.expect(wear, 0x0B, 0, 1, 0, 1, 0);
		deliver(wear, new MqttsPublish(sn(0x0C, 0x00, 0, 1, 0, 0, 'a')));
		assertArrayEquals(new byte[] { 'a' }, broker.received("/wear/v1/data/123", 1));
		// QoS 1 (flags 0x20) with message id 7 must give a PUBACK for topic 1, id 7, code 0. QoS 2
		// (0x40) with id 8 needs PUBREC, PUBREL and PUBCOMP before the broker has 'c'.
		deliver(wear, new MqttsPublish(sn(0x0C, 0x20, 0, 1, 0, 7, 'b')));
		wearables.expect(wear, 0x0D, 0, 1, 0, 7, 0);
		deliver(wear, new MqttsPublish(sn(0x0C, 0x40, 0, 1, 0, 8, 'c')));
		wearables.expect(wear, 0x0F, 0, 8);
		deliver(wear, new MqttsPubRel(sn(0x10, 0, 8)));
		wearables.expect(wear, 0x0E, 0, 8);
		assertArrayEquals(new byte[] { 'c' }, broker.received("/wear/v1/data/123", 3));

		deliver(wear, new MqttsSubscribe(sn(0x12, new int[] { 0x20, 0, 9 }, "/wear/v1/cmd/123")));
		wearables.expect(wear, 0x13, 0x20, 0, 2, 0, 9, 0);
		broker.publish("/wear/v1/cmd/123", new byte[] { 'x' });
		// The forwarded PUBLISH is 08 0c 20 0002 00?? 78: QoS 1, topic id 2 granted by the SUBACK
		// above, payload 'x'. The message id's low byte is left open because the gateway picks it.
		assertTrue(AppAwait.until(() -> wearables.sent.stream().anyMatch(s -> s.matches("00:11:22:33:44:55 080c20000200..78"))));
		deliver(wear, new MqttsUnsubscribe(sn(0x14, new int[] { 0x00, 0, 10 }, "/wear/v1/cmd/123")));
		wearables.expect(wear, 0x15, 0, 10);
		deliver(wear, new MqttsPingReq(sn(0x16)));
		wearables.expect(wear, 0x17);
		assertTrue(broker.await("Received PINGREQ from wear-1"));
		deliver(wear, new MqttsDisconnect(sn(0x18)));
		wearables.expect(wear, 0x18);
		assertTrue(broker.await("Received DISCONNECT from wear-1"));

		BluetoothDevice lost = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		connect(lost, "wear-2");
		// A type 9 control message for the second device, with no DISCONNECT before it, must make
		// the broker receive the will that connect set up: "gone" on wear-2's lwt topic.
		ControlMessage gone = new ControlMessage();
		gone.setMsgType(9);
		Message message = new Message(lost);
		message.setType(3);
		message.setControlMessage(gone);
		BLEDispatcher.getInstance().putMessage(message);
		assertArrayEquals("gone".getBytes(), broker.received("/wear/v1/lwt/wear-2", 1));
	}

	@Test
	public void restartingTheSnClientEndsEverySessionAndStartsAgain() throws Exception {
		broker = new Broker("snrestart");
		broker.subscribeBackend("/wear/#");
		send(2, broker.config().put("logLevel", 3).put("keepAlive", 1).toString());
		awaitHealth("BKCONNECT");
		BluetoothDevice wear = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		connect(wear, "wear-3");
		broadcasts.clear();
		// Going by the test's name, this restarts the MQTT-SN client. wear-3's will must reach the
		// broker, and the same device must then pass the whole connect handshake again.
		send(5, null);
		assertArrayEquals("gone".getBytes(), broker.received("/wear/v1/lwt/wear-3", 1));
		await("com.torvetia.mqttsn.log", "com.torvetia.mqttsn.logmessage", "GC MQTT-SN Client Started");
		connect(wear, "wear-3");
	}

	@Test
	public void mqttsCodecRules() throws Exception {
		// A first byte of 0x01 means the next two bytes hold the length, here 0x0104 = 260, so the
		// type sits at index 3.
		MqttsMessage longForm = new MqttsMessage(new byte[] { 0x01, 0x01, 0x04, 0x0C, 0 });
		assertTrue(longForm.extraLengthSz == 2 && longForm.messageLength == 260 && longForm.getMsgType() == 0x0C);
		byte[] data = new byte[300];
		byte[] publish = new MqttsPublish(1, true, 0, 5, 6, data).toBytes();
		// 0x0135 = 309 bytes: 3 of length, type, flags, 2 of topic id, 2 of message id and 300 of
		// data. Flags 0x30 are QoS 1 (0x20) plus retain (0x10).
		assertArrayEquals(new byte[] { 0x01, 0x01, 0x35, 0x0C, 0x30, 0, 5, 0, 6 }, java.util.Arrays.copyOf(publish, 9));
		MqttsPublish read = new MqttsPublish(publish);
		assertTrue(read.getQos() == 1 && read.isRetain() && read.getTopicId() == 5 && read.getData().length == 300);
		// Both QoS bits set (0x60) read as QoS -1.
		assertTrue(new MqttsPublish(sn(0x0C, 0x60, 0, 1, 0, 0)).getQos() == -1);
		assertTrue("ab".equals(new MqttsSubscribe(sn(0x12, new int[] { 0x02, 0, 1 }, "ab")).getTopicName()));
		// These are rejected: topic id type 3, a three-byte name where type 1 takes a two-byte id,
		// and no topic at all.
		for (byte[] bad : new byte[][] { sn(0x12, new int[] { 0x03, 0, 1 }, "ab"), sn(0x12, new int[] { 0x01, 0, 1 }, "abc"), sn(0x12, 0x00, 0, 1) })
			try {
				new MqttsSubscribe(bad);
				throw new AssertionError("accepted " + hex(bad));
			} catch (org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException expected) {
			}
		// Return code 2 is MQTT-SN's "rejected: invalid topic ID".
		assertArrayEquals(sn(0x0D, 0, 5, 0, 6, 2), new MqttsPuback(5, 6, MqttsMessage.REJECTED_INVALID_TOPIC_ID).toBytes());
	}
}
