/*
 * Base class for the gateway service tests. Before each test it registers one receiver for the
 * gateway's global and local broadcast actions, starts GatewayControlService under Robolectric
 * with a start intent that carries a notification title, binds a Messenger to it and checks the
 * foreground notification. Subclasses create the broker and drive the service by passing numbered
 * messages to send. They then block on await or awaitHealth, which run the main looper and take
 * matching intents out of the shared broadcasts list. After each test that set a broker, the
 * service is sent code 3, STOPPED is awaited, and only then is the broker closed.
 */
package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A gateway service started as a hosting app starts it, and the broadcasts it sends. */
public abstract class GatewayHost {
	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, so each loop in await reads a snapshot: the matched intent can be removed
	 * mid-loop, and intents the receiver adds meanwhile do not disturb a scan in progress.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
	/**
	 * Stays null until a test creates one; stopGateway skips the shutdown while it is null.
	 */
	Broker broker;
	Messenger messenger;

	@Before
	public void startService() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "health", "log", "config", "snconnection" })
			filter.addAction("com.torvetia.mqttsn." + action);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		};
		// One receiver takes both the global actions and the local ones registered below, so every
		// intent ends up in the same list.
		context.registerReceiver(receiver, filter);
		IntentFilter local = new IntentFilter("DEVICE_UPDATE");
		local.addAction("NODE_AUTHORIZED_BY_PI");
		local.addAction("NODE_DENIED_BY_PI");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, local);
		Intent start = new Intent("com.torvetia.mqttsn.startgateway").putExtra("com.torvetia.mqttsn.svcnotification.title", "Gateway");
		// Created, then started with flags 0 and start id 1; onStartCommand runs with the start
		// intent just as the system would call it.
		ServiceController<GatewayControlService> service = Robolectric.buildService(GatewayControlService.class, start).create().startCommand(0, 1);
		// Wraps the binder returned for the same start intent, so send posts Message objects to
		// the service's handler.
		messenger = new Messenger(service.get().onBind(start));
		// Starting must have put the service in the foreground, with the title taken from the
		// start intent's extra.
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Gateway", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("MQTTSN Gateway Service", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1213, shadowOf(service.get()).getLastForegroundNotificationId());
	}

	@After
	public void stopGateway() throws Exception {
		if (null == broker)
			return;
		// The broker is closed only after STOPPED arrives, so it is still up while the gateway
		// stops.
		send(3, null);
		awaitHealth("STOPPED");
		broker.close();
	}

	/**
	 * obj is null for plain commands and a JSON string for configuration codes.
	 */
	void send(int what, Object obj) throws Exception {
		messenger.send(android.os.Message.obtain(null, what, obj));
	}

	/** Waits for a broadcast of the action whose extra has the value; later broadcasts are kept. */
	Intent await(String action, String extra, String value) throws InterruptedException {
		// 400 rounds with a 50 ms sleep give roughly 20 seconds of real time before the test
		// fails.
		for (int i = 0; i < 400; i++) {
			// Running the main looper delivers any queued broadcasts to the receiver before the
			// list is searched.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : broadcasts)
				if (intent.getAction().equals(action) && (null == extra || value.equals(intent.getStringExtra(extra)))) {
					broadcasts.remove(intent);
					return intent;
				}
			Thread.sleep(50);
		}
		// On timeout the failure message lists every unconsumed broadcast with its extras.
		StringBuilder seen = new StringBuilder();
		for (Intent intent : broadcasts)
			seen.append(intent.getAction()).append(intent.getExtras()).append('\n');
		fail("no " + action + " " + value + " in " + seen);
		// Not reached, because fail throws; the return only satisfies the compiler.
		return null;
	}

	void awaitHealth(String status) throws InterruptedException {
		await("com.torvetia.mqttsn.health", "com.torvetia.mqttsn.healthstatus", status);
	}

	/**
	 * Counts the broker's log lines for new connections, so a reconnect shows up as the count
	 * going from 1 to 2.
	 */
	int connections() {
		return (int) broker.log().stream().filter(l -> l.contains("New client connected")).count();
	}
}
