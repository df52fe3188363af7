package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {
	final Application context = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	Broker broker;
	Messenger messenger;

	@Before
	public void startService() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "health", "log", "config" })
			filter.addAction("com.torvetia.mqttsn." + action);
		filter.addAction("DEVICE_UPDATE");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		};
		context.registerReceiver(receiver, filter);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("DEVICE_UPDATE"));
		Intent start = new Intent("com.torvetia.mqttsn.startgateway").putExtra("com.torvetia.mqttsn.svcnotification.title", "Gateway");
		ServiceController<GatewayControlService> service = Robolectric.buildService(GatewayControlService.class, start).create().startCommand(0, 1);
		messenger = new Messenger(service.get().onBind(start));
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Gateway", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("MQTTSN Gateway Service", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1213, shadowOf(service.get()).getLastForegroundNotificationId());
	}

	@After
	public void stopGateway() throws Exception {
		if (null == broker)
			return;
		send(3, null);
		awaitHealth("STOPPED");
		broker.close();
	}

	void send(int what, Object obj) throws Exception {
		messenger.send(android.os.Message.obtain(null, what, obj));
	}

	/** Waits for a broadcast of the action whose extra has the value; later broadcasts are kept. */
	Intent await(String action, String extra, String value) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : broadcasts)
				if (intent.getAction().equals(action) && (null == extra || value.equals(intent.getStringExtra(extra)))) {
					broadcasts.remove(intent);
					return intent;
				}
			Thread.sleep(50);
		}
		StringBuilder seen = new StringBuilder();
		for (Intent intent : broadcasts)
			seen.append(intent.getAction()).append(intent.getExtras()).append('\n');
		fail("no " + action + " " + value + " in " + seen);
		return null;
	}

	void awaitHealth(String status) throws InterruptedException {
		await("com.torvetia.mqttsn.health", "com.torvetia.mqttsn.healthstatus", status);
	}

	int connections() {
		return (int) broker.log().stream().filter(l -> l.contains("New client connected")).count();
	}

	@Test
	public void configConnectsWithWillSubscribesAndKeepsAlive() throws Exception {
		broker = new Broker("connect");
		send(2, broker.config().toString());
		awaitHealth("BKCONNECT");
		assertTrue(broker.await("as gw-0001 (p2, c1, k5)"));
		assertTrue(broker.await("/gw/v1/lwt/gw-0001"));
		assertTrue(broker.await("gw-0001 2 /pi/gw/v1/provision/gw-0001"));
		assertTrue(broker.await("Received PINGREQ from gw-0001"));
		List<String> log = broker.log();
		int first = log.indexOf(log.stream().filter(l -> l.contains("gw-0001 2 /mqcp/gw/v1/data")).findFirst().get());
		assertTrue(log.get(first + 1).contains("Sending SUBACK"));

		send(2, broker.config().put("keepAlive", 7).toString());
		awaitHealth("STOPPED");
		assertTrue(broker.await("(p2, c1, k7)"));
	}

	@Test
	public void refusedOrMissingBrokerIsReportedAndABrokerThatComesBackIsReconnected() throws Exception {
		broker = new Broker("refuse");
		Broker other = new Broker("other");
		other.close();
		JSONObject foreign = broker.config().put("clientCert", other.config().getString("clientCert"))
				.put("clientKey", other.config().getString("clientKey"));
		send(2, foreign.toString());
		awaitHealth("BKDISCONNECT");
		assertEquals(0, connections());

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
		send(6, null);
		JSONObject read = new JSONObject(await("com.torvetia.mqttsn.config", null, null).getStringExtra("com.torvetia.mqttsn.config"));
		assertEquals(broker.port, read.getInt("brokerPort"));
		send(7, new JSONObject().put("finderImei", "356938035643809").put("finderEnabled", true).toString());
		await("DEVICE_UPDATE", null, null);

		send(3, null);
		awaitHealth("STOPPED");
		assertTrue(broker.await("Received DISCONNECT from gw-0001"));
		send(4, null);
		awaitHealth("BKCONNECT");
		assertEquals(2, connections());
		send(5, null);
		await("com.torvetia.mqttsn.log", "com.torvetia.mqttsn.logmessage", "GC MQTT-SN Client Started");
	}

	@Test
	public void logEventsPowerAndTimeChanges() throws Exception {
		broker = new Broker("events");
		send(2, broker.config().toString());
		awaitHealth("BKCONNECT");
		GatewayLogger.log(6, "disk full");
		Intent log = await("com.torvetia.mqttsn.log", "com.torvetia.mqttsn.logmessage", "disk full");
		assertEquals(6, log.getIntExtra("com.torvetia.mqttsn.loglevel", 0));
		assertEquals(0, log.getIntExtra("com.torvetia.mqttsn.logevent", -1));
		assertTrue(log.getLongExtra("com.torvetia.mqttsn.logtime", 0) > 0);
		new File(broker.dir, "gateway_event.log").delete();
		GatewayLogger.reportConnection("wear-1", (byte) 3, (byte) 34);
		byte[] events = Files.readAllBytes(new File(broker.dir, "gateway_event.log").toPath());
		assertEquals('\n', events[29]);
		assertTrue(new String(events, 30, events.length - 30, "UTF-8").matches("[0-9]+,wear-1,3,34\n"));

		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		awaitHealth("ONCHARGE");
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		context.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		awaitHealth("OFFCHARGE");
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		awaitHealth("STOPPED");
		awaitHealth("BKCONNECT");
		assertEquals(2, connections());
	}

	@Test(expected = RuntimeException.class)
	public void aNullIntentFails() {
		Robolectric.buildService(GatewayControlService.class).create().get().onStartCommand(null, 0, 1);
	}
}
