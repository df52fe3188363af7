/*
 * Launches the gateway under Robolectric for a set time instead of asserting anything; every
 * broadcast it sends is printed as a single line. System properties pick the configuration file,
 * the run time in seconds and an optional mesh node.
 */
package org.eclipse.paho.mqttsn.gateway;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import meshdevice.MeshNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts GatewayControlService in Robolectric, the Android host here, as a hosting app does: the start intent,
 * bind, the configuration (the JSON file of -Dgateway.config) with code 2 and start with code 4; then prints the
 * gateway's broadcasts until it is stopped (or -Dgateway.seconds pass). Bluetooth is on; -Dgateway.node=address,imei adds
 * a mesh node (the device stand-in) that advertises while it is not connected. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayStart {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BroadcastReceiver printer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Each line is the action followed by key=value pairs, where each key is cut after
				// its last dot, so a healthstatus extra prints as healthstatus=BKCONNECT.
				StringBuilder line = new StringBuilder(intent.getAction());
				for (String key : intent.getExtras().keySet())
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				System.out.println(line);
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "health", "log", "config", "snconnection", "bluetooth" })
			filter.addAction("com.torvetia.mqttsn." + action);
		context.registerReceiver(printer, filter);
		// Provisioning state changes arrive as local broadcasts, so the same printer is registered
		// with LocalBroadcastManager as well.
		LocalBroadcastManager.getInstance(context).registerReceiver(printer, new IntentFilter("ACTION_PROVISIONING_STATE"));
		org.robolectric.Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		String[] node = System.getProperty("gateway.node", "").split(",");
		// Only a value with exactly two comma-separated parts creates a node; anything else leaves
		// mesh null.
		MeshNode mesh = node.length == 2 ? new MeshNode(context, node[0], node[1]) : null;

		// The package makes the start intent explicit to this application.
		Intent start = new Intent("com.torvetia.mqttsn.startgateway").setPackage(context.getPackageName());
		ServiceController<GatewayControlService> service = Robolectric.buildService(GatewayControlService.class, start).create().startCommand(0, 1);
		Messenger messenger = new Messenger(service.get().onBind(start));
		// Without the property, the configuration is read from target/broker/start/gateway.json,
		// relative to the working directory.
		String config = new String(Files.readAllBytes(Paths.get(System.getProperty("gateway.config", "target/broker/start/gateway.json"))), "UTF-8");
		messenger.send(android.os.Message.obtain(null, 2, config));
		messenger.send(android.os.Message.obtain(null, 4));
		// The run lasts gateway.seconds, 60 if unset, measured in wall-clock time.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("gateway.seconds", 60);
		while (System.currentTimeMillis() < end) {
			// The node only advertises while it is not connected; the check runs again every 200
			// ms.
			if (null != mesh && !mesh.isConnected())
				mesh.advertise(-60);
			// idleFor moves the main looper's clock ahead by 200 ms and runs due tasks, while the
			// real sleep lets the gateway's own threads progress.
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(200);
		}
		// After code 3 the launcher waits a second, then runs the looper once more so the last
		// broadcasts are printed.
		messenger.send(android.os.Message.obtain(null, 3));
		Thread.sleep(1000);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
