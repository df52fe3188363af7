package org.eclipse.paho.mqttsn.gateway;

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
	static final String KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
	final List<Intent> mesh = new CopyOnWriteArrayList<Intent>();

	/** Runs the main looper in 100 ms steps (the gateway's other threads run for real) until the condition holds. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the gateway with the broker and the configuration, and waits for the SN client's scan. */
	void start(String name, JSONObject config) throws Exception {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				mesh.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("ACTION_PROVISIONING_STATE"));
		context.registerReceiver(receiver, new IntentFilter("com.torvetia.mqttsn.bluetooth"));
		broker = new Broker(name);
		broker.subscribeBackend("/gw/#");
		JSONObject gateway = broker.config().put("householdId", "hh-1").put("btScanOn", 30).put("btScanOff", 1);
		for (java.util.Iterator<String> keys = config.keys(); keys.hasNext();) {
			String key = keys.next();
			gateway.put(key, config.get(key));
		}
		send(2, gateway.toString());
		awaitHealth("BKCONNECT");
		assertTrue(until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty()));
	}

	static JSONObject whitelist(String imei, int address) throws Exception {
		return new JSONObject().put("devices", new JSONArray().put(new JSONObject().put("imei", imei).put("address", address)));
	}

	/** Advertises until the node is provisioned; the household ack reaches the backend. */
	void provision(MeshNode node, String imei) throws Exception {
		assertTrue(until(() -> {
			node.advertise(-60);
			return node.isProvisioned();
		}));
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
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), states);
	}
}
