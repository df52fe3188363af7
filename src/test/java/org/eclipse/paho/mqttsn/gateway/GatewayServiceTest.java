/*
 * Tests the service's control messages and how it reacts to the broker and to system events. Each
 * test builds a Broker, sends its configuration with code 2 and reads the outcome from health, log
 * and config broadcasts or from the broker's log. The codes used are 2 for configuration, 3
 * followed by STOPPED, 4 followed by a new BKCONNECT, 5 for a client start log, 6 for a config
 * broadcast and 7 for finder settings. Reconnects are checked by counting connections in the
 * broker's log.
 */
package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest extends GatewayHost {
	@Test
	public void configConnectsWithWillSubscribesAndKeepsAlive() throws Exception {
		broker = new Broker("connect");
		send(2, broker.config().toString());
		awaitHealth("BKCONNECT");
		// Only the keep-alive field of the logged connect parameters changes in this test: 5 here
		// and 7 after the keepAlive key is sent below.
		assertTrue(broker.await("as gw-0001 (p2, c1, k5)"));
		assertTrue(broker.await("/gw/v1/lwt/gw-0001"));
		assertTrue(broker.await("gw-0001 2 /pi/gw/v1/provision/gw-0001"));
		assertTrue(broker.await("Received PINGREQ from gw-0001"));
		List<String> log = broker.log();
		// The data subscription is found in the log, and the very next line must be the broker's
		// SUBACK for it.
		int first = log.indexOf(log.stream().filter(l -> l.contains("gw-0001 2 /mqcp/gw/v1/data")).findFirst().get());
		assertTrue(log.get(first + 1).contains("Sending SUBACK"));

		// A changed configuration makes the service stop, shown by STOPPED, and connect again with
		// the new keep-alive.
		send(2, broker.config().put("keepAlive", 7).toString());
		awaitHealth("STOPPED");
		assertTrue(broker.await("(p2, c1, k7)"));
	}

	@Test
	public void refusedOrMissingBrokerIsReportedAndABrokerThatComesBackIsReconnected() throws Exception {
		broker = new Broker("refuse");
		// The certificate and key come from a second, already closed broker, so the first broker
		// refuses them and the log shows no connection.
		Broker other = new Broker("other");
		other.close();
		JSONObject foreign = broker.config().put("clientCert", other.config().getString("clientCert"))
				.put("clientKey", other.config().getString("clientKey"));
		send(2, foreign.toString());
		awaitHealth("BKDISCONNECT");
		assertEquals(0, connections());
		// With localhost as the URL the gateway stops, reports BKDISCONNECT, and still never
		// reaches the broker.
		send(2, broker.config().put("brokerURL", "localhost").toString());
		awaitHealth("STOPPED");
		awaitHealth("BKDISCONNECT");
		assertEquals(0, connections());

		// The broker is closed before the configuration arrives. A new broker on the same port
		// must be found again without any further message.
		int port = broker.port;
		broker.close();
		send(2, broker.config().toString());
		awaitHealth("BKDISCONNECT");
		broker = new Broker("refuse", port);
		awaitHealth("BKCONNECT");
	}

	@Test
	public void readAndFinderConfigAndStopStartRestart() throws Exception {
		broker = new Broker("control");
		send(2, broker.config().put("logLevel", 3).toString());
		awaitHealth("BKCONNECT");
		// Code 6 answers with a config broadcast, whose brokerPort must match the running broker.
		send(6, null);
		JSONObject read = new JSONObject(await("com.torvetia.mqttsn.config", null, null).getStringExtra("com.torvetia.mqttsn.config"));
		assertEquals(broker.port, read.getInt("brokerPort"));
		// Finder settings sent with code 7 come back as a local DEVICE_UPDATE broadcast.
		send(7, new JSONObject().put("finderImei", "356938035643809").put("finderEnabled", true).toString());
		await("DEVICE_UPDATE", null, null);

		send(3, null);
		awaitHealth("STOPPED");
		assertTrue(broker.await("Received DISCONNECT from gw-0001"));
		// Restarting after a stop opens a second connection, so the broker's count goes to 2.
		send(4, null);
		awaitHealth("BKCONNECT");
		assertEquals(2, connections());
		send(5, null);
		await("com.torvetia.mqttsn.log", "com.torvetia.mqttsn.logmessage", "GC MQTT-SN Client Started");
		// Removed so the hook does not stay registered once the test ends.
		GatewayController.getInstance().removeShutDownHook();
	}

	@Test
	public void logEventsPowerAndTimeChanges() throws Exception {
		broker = new Broker("events");
		send(2, broker.config().toString());
		awaitHealth("BKCONNECT");
		GatewayLogger.log(6, "disk full");
		Intent log = await("com.torvetia.mqttsn.log", "com.torvetia.mqttsn.logmessage", "disk full");
		assertEquals(6, log.getIntExtra("com.torvetia.mqttsn.loglevel", 0));
		// A plain log call carries event 0 and a time greater than zero alongside its level.
		assertEquals(0, log.getIntExtra("com.torvetia.mqttsn.logevent", -1));
		assertTrue(log.getLongExtra("com.torvetia.mqttsn.logtime", 0) > 0);
		new File(broker.dir, "gateway_event.log").delete();
		GatewayLogger.reportConnection("wear-1", (byte) 3, (byte) 34);
		byte[] events = Files.readAllBytes(new File(broker.dir, "gateway_event.log").toPath());
		// The fresh file's first line ends at index 29, and the event follows as a single line
		// made of a number, the id and 3,34.
		assertEquals('\n', events[29]);
		assertTrue(new String(events, 30, events.length - 30, "UTF-8").matches("[0-9]+,wear-1,3,34\n"));

		// The sticky battery state is updated before each power broadcast so the two agree; each
		// pair must yield its own health status.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		awaitHealth("ONCHARGE");
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		awaitHealth("OFFCHARGE");
		// A time change makes the gateway restart: STOPPED, then BKCONNECT, and a second
		// connection in the broker's log.
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		awaitHealth("STOPPED");
		awaitHealth("BKCONNECT");
		assertEquals(2, connections());
	}

	@Test(expected = RuntimeException.class)
	public void aNullIntentFails() {
		// onStartCommand is called with a null intent, and the test requires a RuntimeException.
		Robolectric.buildService(GatewayControlService.class).create().get().onStartCommand(null, 0, 1);
	}
}
