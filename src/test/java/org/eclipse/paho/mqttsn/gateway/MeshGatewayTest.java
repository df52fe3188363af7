/*
 * Tests the gateway's Bluetooth mesh side against MeshNode, a simulated device: provisioning from
 * the whitelist or on the backend's say, configuration through the proxy, the finder node, MQTT-SN
 * sessions carried over the proxy, malformed packets, scan duty cycling and the connection limit.
 * start turns Bluetooth on and records provisioning-state and bluetooth broadcasts in the mesh
 * list. It creates a broker whose backend subscribes to every topic, sends the configuration and
 * waits for an active BLE scan. Nodes act only when a test calls advertise or advertiseNetworkId,
 * so each wait goes through until, which runs the main looper between checks of the condition.
 */
package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import meshdevice.MeshNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshGatewayTest extends GatewayHost {
	/**
	 * Network key given to nodes that count as provisioned elsewhere; the scan test gives one node
	 * another key and expects it never to connect.
	 */
	static final String KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
	/**
	 * Kept apart from broadcasts, so await never consumes these intents and tests can read them
	 * all in order.
	 */
	final List<Intent> mesh = new CopyOnWriteArrayList<Intent>();

	/** Runs the main looper in 100 ms steps (the gateway's other threads run for real) until the condition holds. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		// At most 600 rounds of 100 ms looper time, about a minute on the looper's clock, each
		// with a short real sleep for the gateway's threads.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the gateway (Bluetooth on) with the broker and the configuration, and waits for the SN client's scan. */
	void start(String name, JSONObject config) throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mesh.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_PROVISIONING_STATE"));
		context.registerReceiver(receiver, new IntentFilter("com.torvetia.mqttsn.bluetooth"));
		broker = new Broker(name);
		broker.subscribeBackend("#");
		// Household hh-1 and scan timings of 30 and 1 are the defaults; keys from config are
		// merged afterwards and override them.
		JSONObject gateway = broker.config().put("householdId", "hh-1").put("btScanOn", 30).put("btScanOff", 1);
		for (java.util.Iterator<String> keys = config.keys(); keys.hasNext();) {
			String key = keys.next();
			gateway.put(key, config.get(key));
		}
		send(2, gateway.toString());
		awaitHealth("BKCONNECT");
		assertTrue(until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty()));
	}

	/** Whether the backend got this many provisioning requests. */
	boolean requests(int n) {
		// True only for exactly n requests, so a request repeated beyond n also fails the check.
		return n == broker.log().stream().filter(l -> l.contains("Received PUBLISH from gw-0001") && l.contains("/gw/v1/provision/gw-0001")).count();
	}

	static JSONObject whitelist(String imei, int address) throws Exception {
		// For example, whitelist("x", 16) gives {"devices":[{"imei":"x","address":16}]}.
		return new JSONObject().put("devices", new JSONArray().put(new JSONObject().put("imei", imei).put("address", address)));
	}

	/** Advertises (while not connected) until the node is provisioned; the household ack reaches the backend. */
	void provision(MeshNode node, String imei) throws Exception {
		// advertise runs only while the node is not connected, and the wait ends only once the
		// node is also provisioned.
		assertTrue(until(() -> (node.isConnected() || node.advertise(-60)) && node.isProvisioned()));
		// The household acknowledgement's topic ends with the node's Bluetooth address, and its
		// payload must carry the IMEI and the unicast address the node received.
		JSONObject ack = new JSONObject(new String(broker.received("/gw/v1/household/hh-1/device/" + node.getDevice().getAddress(), 1)));
		assertEquals(imei, ack.getString("device_id"));
		assertEquals(node.getUnicastAddress(), ack.getInt("device_address"));
	}

	@Test
	public void aWhitelistedNodeIsProvisionedWithTheStaticKey() throws Exception {
		MeshNode node = new MeshNode(context, "C0:00:00:00:00:01", "356938035643809");
		start("meshprov", whitelist("356938035643809", 0x10));
		provision(node, "356938035643809");
		assertEquals(0x10, node.getUnicastAddress());
		List<Integer> states = new ArrayList<Integer>();
		for (Intent intent : mesh)
			states.add(intent.getIntExtra("EXTRA_PROVISIONING_STATE", -1));
		// Every state from 0 to 6 must be broadcast exactly once and in order, with no repeats.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), states);
	}

	@Test
	public void aNodeOffTheListIsProvisionedOnlyWhenTheBackendAuthorizesIt() throws Exception {
		MeshNode allowed = new MeshNode(context, "C0:00:00:00:00:03", "356938035643803");
		MeshNode denied = new MeshNode(context, "C0:00:00:00:00:02", "356938035643802");
		start("meshpi", new JSONObject());
		// A node that is not on the whitelist makes the gateway ask the backend; the wait ends at
		// exactly one request.
		assertTrue(until(() -> allowed.advertise(-60) && requests(1)));
		assertEquals("356938035643803", new JSONObject(new String(broker.received("/gw/v1/provision/gw-0001", 1))).getString("device_id"));
		broker.publish("/pi/gw/v1/provision/gw-0001", new JSONObject().put("device_id", "356938035643803").put("device_address", 0x20).put("result", 1).toString().getBytes());
		provision(allowed, "356938035643803");
		assertEquals(0x20, allowed.getUnicastAddress());

		// The denied node then advertises for 30 more seconds. It must stay unconnected and
		// unprovisioned, and the request count must stay at 2, so the gateway does not ask again.
		assertTrue(until(() -> denied.advertise(-60) && requests(2)));
		broker.publish("/pi/gw/v1/provision/gw-0001", new JSONObject().put("device_id", "356938035643802").put("result", 0).toString().getBytes());
		advertiseFor(denied, -60, 30);
		assertFalse(denied.isConnected() || denied.isProvisioned() || !requests(2));
	}

	/** Provisions the node from the whitelist, then lets it be configured through the proxy service. */
	void provisionAndConfigure(MeshNode node, String imei, int address) throws Exception {
		start("meshcfg", whitelist(imei, address));
		provision(node, imei);
		// Configuration is finished once the node has seen 0x8202 and is no longer connected.
		assertTrue(until(() -> (node.isConnected() || node.advertise(-60)) && node.opCodes.contains(0x8202) && !node.isConnected()));
	}

	/** Advertises once a second for the seconds given; returns whether the node was connected meanwhile. */
	static boolean advertiseFor(MeshNode node, int rssi, int seconds) throws InterruptedException {
		boolean connected = false;
		for (int i = 0; i < seconds; i++) {
			node.advertise(rssi);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
			// The flag accumulates, so a connection that opens and closes within the loop is still
			// reported.
			connected |= node.isConnected();
		}
		return connected;
	}

	@Test
	public void aProvisionedNodeIsConfiguredInOrderThroughTheProxyAndOnce() throws Exception {
		MeshNode node = new MeshNode(context, "C0:00:00:00:00:04", "356938035643804");
		provisionAndConfigure(node, "356938035643804", 0x30);
		// The node is not connected again during 8 seconds, the opcodes arrived once and in this
		// exact order, and its on/off state is off.
		assertFalse(advertiseFor(node, -60, 8));
		assertEquals(Arrays.asList(0x804B, 0x8008, 0x800C, 0x00, 0x803D, 0x8024, 0x8202), node.opCodes);
		assertFalse(node.getOnOff());
	}

	@Test
	public void theFinderNodeIsFoundAfterARestartAndSwitchedOn() throws Exception {
		MeshNode node = new MeshNode(context, "C0:00:00:00:00:05", "356938035643805");
		provisionAndConfigure(node, "356938035643805", 0x40);
		send(3, null);
		awaitHealth("STOPPED");
		send(4, null);
		awaitHealth("BKCONNECT");
		node.opCodes.clear();
		// With the node set to drop one on/off set, the gateway must send 0x8202 a second time,
		// giving the two entries expected below.
		node.dropOnOffSets = 1;
		send(7, new JSONObject().put("finderImei", "356938035643805").put("finderEnabled", true).toString());
		assertTrue(until(() -> node.advertise(-60) && mesh.stream().anyMatch(i -> i.getBooleanExtra("com.torvetia.mqttsn.bluetooth.connected", false))));
		assertEquals(Arrays.asList(0x8202, 0x8202), node.opCodes);
		assertTrue(node.getOnOff() && node.isConnected());
		// The last recorded intent is the connection broadcast, and it must carry the finder's
		// IMEI as device id.
		Intent connected = mesh.remove(mesh.size() - 1);
		assertEquals("356938035643805", connected.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"));
		mesh.clear();
		MeshNode other = new MeshNode(context, "C0:00:00:00:00:06", "356938035643806");
		other.provisioned(KEY, 0x41);
		// Another node on the same network, even at a stronger -40, is not connected and causes no
		// movement broadcast; only the finder does.
		assertFalse(advertiseFor(other, -40, 3));
		assertFalse(mesh.stream().anyMatch(i -> i.hasExtra("com.torvetia.mqttsn.bluetooth.movement")));
		// The test expects movement 100 while the finder advertises at -50, and movement 25 at
		// -90.
		assertTrue(until(() -> node.advertise(-50) && mesh.stream().anyMatch(i -> 100 == i.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1))));
		assertTrue(until(() -> node.advertise(-90) && mesh.stream().anyMatch(i -> 25 == i.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1))));
		// Switching the finder to another IMEI makes the gateway drop its connection to this node.
		send(7, new JSONObject().put("finderImei", "356938035643899").put("finderEnabled", true).toString());
		assertTrue(until(() -> !node.isConnected()));
	}

	/** Whether the gateway sent the node this MQTT-SN packet (taken off the node's list). */
	static boolean got(MeshNode node, byte[] packet) {
		// removeIf takes out every equal packet, so identical replies that arrived more than once
		// are consumed together.
		return node.received.removeIf(p -> Arrays.equals(p, packet));
	}

	/** A node of the network (provisioned elsewhere) connects by its network id and opens an MQTT-SN session with a will. */
	MeshNode session(String address, int unicast, String clientId) throws Exception {
		// The IMEI ends with the unicast address in decimal; 0x1060 is 4192, which gives
		// 356938035644192.
		MeshNode node = new MeshNode(context, address, "35693803564" + unicast);
		node.provisioned(KEY, unicast);
		assertTrue(until(() -> (node.isConnected() || node.advertiseNetworkId(-60)) && node.isConnected()));
		// Connect, will topic and will message each wait for their reply, and each reply is
		// removed from the node's list as it is matched.
		node.sendMqttSn(MqttsBridgeTest.sn(0x04, new int[] { 0x0C, 0x01, 0, 30 }, clientId));
		assertTrue(until(() -> got(node, MqttsBridgeTest.sn(0x06))));
		node.sendMqttSn(MqttsBridgeTest.sn(0x07, new int[] { 0x20 }, "/wear/v1/lwt/" + clientId));
		assertTrue(until(() -> got(node, MqttsBridgeTest.sn(0x08))));
		node.sendMqttSn(MqttsBridgeTest.sn(0x09, new int[0], "gone"));
		assertTrue(until(() -> got(node, MqttsBridgeTest.sn(0x05, 0x00))));
		return node;
	}

	@Test
	public void aNodesMqttSnPacketsTravelOverTheProxyToTheBroker() throws Exception {
		start("meshsn", new JSONObject());
		MeshNode wear = session("C0:00:00:00:00:06", 0x1060, "wear-6");
		wear.sendMqttSn(MqttsBridgeTest.sn(0x0A, new int[] { 0, 0, 0, 1 }, "/wear/v1/data/1060"));
		assertTrue(until(() -> got(wear, MqttsBridgeTest.sn(0x0B, 0, 1, 0, 1, 0))));
		wear.sendMqttSn(MqttsBridgeTest.sn(0x0C, 0x20, 0, 1, 0, 7, 'b'));
		assertTrue(until(() -> got(wear, MqttsBridgeTest.sn(0x0D, 0, 1, 0, 7, 0))));
		// The one-byte publish on the node's topic must reach the broker unchanged.
		assertArrayEquals(new byte[] { 'b' }, broker.received("/wear/v1/data/1060", 1));
		// Losing the link makes the broker publish the session's will, "gone", on the last-will
		// topic.
		wear.linkLoss();
		assertTrue(until(() -> broker.log().stream().anyMatch(l -> l.contains("Sending PUBLISH to") && l.contains("/wear/v1/lwt/wear-6"))));
		assertArrayEquals("gone".getBytes(), broker.received("/wear/v1/lwt/wear-6", 1));
	}

	@Test
	public void malformedPacketsAreDroppedAndOtherSessionsGoOn() throws Exception {
		start("meshbad", new JSONObject());
		MeshNode good = session("C0:00:00:00:00:07", 0x1070, "wear-7");
		MeshNode bad = session("C0:00:00:00:00:08", 0x1080, "wear-8");
		// Three malformed packets come from bad. Both sessions must still answer, leave nothing
		// unread, and neither client may be logged as disconnected.
		for (byte[] packet : new byte[][] { { 0x01 }, { 0x09, 0x16, 0 }, { 0x01, 0x00 } })
			bad.sendMqttSn(packet);
		good.sendMqttSn(MqttsBridgeTest.sn(0x16));
		assertTrue(until(() -> got(good, MqttsBridgeTest.sn(0x17))));
		bad.sendMqttSn(MqttsBridgeTest.sn(0x16));
		assertTrue(until(() -> got(bad, MqttsBridgeTest.sn(0x17))));
		assertTrue(good.received.isEmpty() && bad.received.isEmpty());
		assertTrue(broker.log().stream().noneMatch(l -> l.contains("Client wear-") && l.contains("disconnected")));
	}

	@Test
	public void scanningIsDutyCycledAndAllowsFourConnections() throws Exception {
		// Scanning 2 on and 1 off, so the scan is seen to stop and then start again within the
		// waits below.
		start("meshscan", new JSONObject().put("btScanOn", 2).put("btScanOff", 1));
		awaitHealth("BTSCAN_GOOD");
		org.robolectric.shadows.ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		assertTrue(AppAwait.until(() -> scanner.getActiveScans().isEmpty()));
		assertTrue(AppAwait.until(() -> !scanner.getActiveScans().isEmpty()));

		List<MeshNode> nodes = new ArrayList<MeshNode>();
		for (int i = 0; i < 6; i++) {
			nodes.add(new MeshNode(context, "C0:00:00:00:01:0" + i, "35693803564310" + i));
			// Node 5 gets a different network key and must never connect.
			nodes.get(i).provisioned(i == 5 ? "00112233445566778899aabbccddeeff" : KEY, 0x100 + i);
		}
		// Advertising stops once four nodes count as connected or refused. Then 40 rounds of 300
		// ms check that the number of connections stays at four.
		assertTrue(until(() -> nodes.stream().filter(n -> n.isConnected() || !n.advertiseNetworkId(-60)).count() == 4));
		for (int i = 0; i < 40; i++) {
			nodes.forEach(n -> n.advertiseNetworkId(-60));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Thread.sleep(20);
		}
		assertEquals(4, nodes.stream().filter(MeshNode::isConnected).count());
		assertFalse(nodes.get(5).isConnected());

		assertTrue(AppAwait.until(() -> !scanner.getActiveScans().isEmpty()));
		// A forced scan failure must yield BTSCAN_BAD, followed by BTSCAN_GOOD once scanning
		// recovers.
		scanner.getActiveScans().get(0).scanCallback().onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		awaitHealth("BTSCAN_BAD");
		awaitHealth("BTSCAN_GOOD");
	}
}
