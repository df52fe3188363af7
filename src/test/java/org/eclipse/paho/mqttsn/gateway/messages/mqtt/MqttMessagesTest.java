/*
 * Checks the MQTT 3.1.1 encoders and parsers against hand-worked frames: remaining-length widths,
 * PUBLISH flags, control-packet headers, CONNECT flags and the shared packet-id counter.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MqttMessagesTest {

	static MqttPublish publish(int qos, boolean retain, int payloadLength) {
		// Topic "/t" takes four bytes (two of length, two of text), so at QoS 0 the body is 4 +
		// payload; QoS 1 and 2 add a two-byte packet id.
		MqttPublish publish = new MqttPublish();
		publish.setTopicName("/t");
		publish.setQos(qos);
		publish.setRetain(retain);
		publish.setMsgId(0x1234);
		publish.setPayload(new byte[payloadLength]);
		return publish;
	}

	@Test
	public void remainingLengthTakesOneToFourBytesAndIsReadBack() {
		// body = 4 (topic) + payload at QoS 0
		int[][] cases = { { 127, 1 }, { 128, 2 }, { 16383, 2 }, { 16384, 3 }, { 2097151, 3 }, { 2097152, 4 } };
		for (int[] c : cases) {
			byte[] frame = publish(0, false, c[0] - 4).toBytes();
			// A frame is one type byte, c[1] length bytes and then the body, so the body starts at
			// 1 + c[1]. 127, 16383 and 2097151 are the largest values that fit in one, two and
			// three seven-bit groups.
			assertEquals(c[0], frame.length - 1 - c[1]);
			assertEquals(c[1] + 1, MqttMessage.bodyOffset(frame));
			assertEquals(c[0] - 4, new MqttPublish(frame).getPayload().length);
		}
		// A body of 128 encodes as 0x80 0x01: low seven bits 0 with the continue bit set, then 1.
		assertArrayEquals(new byte[] { 0x30, (byte) 0x80, 0x01 }, Arrays.copyOf(publish(0, false, 124).toBytes(), 3));
	}

	@Test
	public void publishFlagsAndPacketIdFollowQos() {
		byte[] qos0 = publish(0, true, 1).toBytes();
		// 0x31 is PUBLISH (0x30) with retain; remaining length 5 = 4 + 1 byte of payload.
		assertEquals(0x31, qos0[0]);
		assertEquals(5, qos0[1]);
		MqttPublish read = new MqttPublish(publish(2, false, 3).toBytes());
		assertEquals(2, read.getQos());
		assertEquals(0x1234, read.getMsgId());
		assertEquals("/t", read.getTopicName());
		assertEquals(3, read.getPayload().length);
		// QoS sits in bits 1 and 2 of the first byte, so QoS 2 gives 0x34 and QoS 1 gives 0x32.
		assertEquals(0x34, publish(2, false, 0).toBytes()[0]);
		assertEquals(0x32, publish(1, false, 0).toBytes()[0]);
	}

	@Test
	public void packetIdsRunFromOneTo65535AndNeverZero() {
		// The counter is static and shared, so the test starts wherever it stands. 70000 calls
		// must pass 65535 at least once and wrap to 1.
		int first = MqttMessageId.getMsgId();
		int previous = first;
		for (int i = 0; i < 70000; i++) {
			int id = MqttMessageId.getMsgId();
			assertTrue(id >= 1 && id <= 65535);
			assertEquals(previous == 65535 ? 1 : previous + 1, id);
			previous = id;
		}
	}

	@Test
	public void controlPacketsHaveTheirFixedHeaders() {
		assertArrayEquals(new byte[] { 0x62, 2, 0, 7 }, new MqttPubRel(7).toBytes());
		assertEquals(7, new MqttPubRel(new byte[] { 0x62, 2, 0, 7 }).getMsgId());
		assertArrayEquals(new byte[] { (byte) 0xC0, 0 }, new MqttPingReq().toBytes());
		assertArrayEquals(new byte[] { (byte) 0xE0, 0 }, new MqttDisconnect().toBytes());
		MqttSubscribe subscribe = new MqttSubscribe();
		subscribe.setMsgId(9);
		subscribe.setTopicName("a");
		subscribe.setRequestedQoS(2);
		assertArrayEquals(new byte[] { (byte) 0x82, 6, 0, 9, 0, 1, 'a', 2 }, subscribe.toBytes());
		assertEquals(9, new MqttSuback(new byte[] { (byte) 0x90, 3, 0, 9, 2 }).getMsgId());
		assertEquals(5, new MqttConnack(new byte[] { 0x20, 2, 0, 5 }).getReturnCode());

		MqttConnect connect = new MqttConnect();
		connect.setClientId("g");
		connect.setWill("w", new byte[] { 1 }, 2, false);
		connect.setUserName("u");
		connect.setPassword("p");
		connect.setKeepAlive(60);
		byte[] frame = connect.toBytes();
		// Byte 9 holds the connect flags because "MQTT" with its length takes bytes 2 to 7 and the
		// level takes byte 8. The flags are username 0x80, password 0x40, will QoS 2 as 0x10, will
		// 0x04 and clean session 0x02 (set without a setter), with will retain off.
		assertEquals((byte) (0x80 | 0x40 | 0x10 | 0x04 | 0x02), frame[9]);
		assertEquals(60, MqttMessage.readShort(frame, 10));
	}
}
