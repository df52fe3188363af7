/*
 * Turns public calls and system broadcasts into commands for one MQTT-SN gateway and runs them in
 * order on a single worker thread. That thread starts and stops the broker-side client
 * (GWDispatcher with GatewayMsgHandler) and the BLE-side SN client (BLEDispatcher). Stopping is
 * asynchronous: control messages are posted to the dispatchers, and completion comes back through
 * onCommandEvent. Once both clients report stopped, onCommandEvent continues a pending gateway
 * restart. Broker connection changes arrive through onStatusEvent and are rebroadcast as health
 * intents only when the status changes. getInstance(Context) must run first, because it creates
 * the singleton, sets the context and starts the worker thread.
 */
package org.eclipse.paho.mqttsn.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

/**
 * Registered for time and power broadcasts while the gateway runs, and acts as the event listener
 * for both dispatchers and the message handler.
 */
public class GatewayController extends BroadcastReceiver implements OnHandlerEventListener {

	/**
	 * Null until getInstance(Context) creates it.
	 */
	private static GatewayController instance = null;

	private static final IntentFilter intentFilter = new IntentFilter();
	/**
	 * A system time change triggers a full restart, and power changes report the charging state;
	 * the filter is registered in startGateway and unregistered on stop or restart.
	 */
	static
	{
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}

	private abstract class ShutDownHook extends Thread {

	}

	private ShutDownHook shutdownHook;
	/**
	 * One-shot timer that delays an SN client restart; any earlier timer is cancelled before a new
	 * one is scheduled.
	 */
	private Timer restartTimer;
	private BLEDispatcher bleDispatcher;
	private GWDispatcher gwDispatcher;

	private enum enumCmd{NOP, SETCONFIG, STARTGATEWAY, STOPGATEWAY, STARTSNCLIENT, RESTARTSNCLIENT, STOPSNCLIENT, EXIT}
	private Boolean running = false;
	/**
	 * Unbounded, so put never waits for space; commands run strictly in arrival order.
	 */
	private BlockingQueue<enumCmd> cmdQueue = new LinkedBlockingQueue<>();

	/**
	 * Runs every start and stop step, so two such operations never overlap.
	 */
	Thread uiCmdExecThread = new Thread(new Runnable() {
		private enumCmd uiCmd = enumCmd.NOP;
		enumCmd cmd;
		@Override
		public void run() {
			synchronized (running) {
				running = Boolean.TRUE;
			}
			while (true) {
				synchronized (running) {
					if (!running) break;
				}
				try {
					// The 10 second timeout lets the loop recheck the running flag even when no
					// command arrives; a timeout yields null and just loops.
					cmd = cmdQueue.poll(10,TimeUnit.SECONDS);
					if(cmd == null) continue;
					uiCmd = cmd;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				switch (cmd) {
					case NOP:
						break;
					case EXIT:
						// Clears the flag, so the loop exits at its next check.
						running = Boolean.FALSE;
						break;
					case STARTGATEWAY:
						startGateway();
						break;
					case STOPGATEWAY:
						stopGateway();
						break;
					// The first configuration starts the gateway directly; later ones restart it,
					// and the start then comes from onCommandEvent once both clients have shut
					// down.
					case SETCONFIG:
						if(controlCommandState == enumControlState.INITGATEWAY)
							startGateway();
						else
							restartGateway();
						uiCmd = enumCmd.NOP;
						break;
					// If the SN client is running, it is stopped now and started again after the
					// keep-alive period, e.g. 60 s gives a 60000 ms delay. Otherwise control falls
					// through to STARTSNCLIENT.
					case RESTARTSNCLIENT:
						if(restartTimer != null) restartTimer.cancel();
						controlCommandState = enumControlState.RESTARTSNCLIENT;
						if (SNClientState != enumRunState.STOPPED && SNClientState != enumRunState.UNKNOWN) {
							stopSNClient();
							restartTimer = new Timer();
							restartTimer.schedule(new RestartMqttSNTask(), GWParameters.getKeepAlivePeriod() * 1000);
							break;
						}
						// SN client not running: start it directly
					case STARTSNCLIENT:
						startSNClient();
						break;
					case STOPSNCLIENT:
						stopSNClient();
						break;
				}
				uiCmd = enumCmd.NOP;
			}
		}
	});

	/**
	 * Returns null if getInstance(Context) has not been called yet.
	 */
	public static synchronized GatewayController getInstance() {
		return instance;
	}

	/**
	 * Every call replaces the context used for broadcasts and receiver registration, even after
	 * creation.
	 */
	public static synchronized GatewayController getInstance(Context context) {
		if (instance == null) {
			instance = new GatewayController();
			TimerService.getInstance();
			instance.gwDispatcher = GWDispatcher.getInstance();
			instance.bleDispatcher = BLEDispatcher.getInstance();
			instance.uiCmdExecThread.start();
		}

		instance.mainContext = context;
		return instance;
	}

	public enum enumRunState {UNKNOWN, STARTING, STARTED, STOPPING, STOPPED}

	/**
	 * INITGATEWAY until the first start, RESTARTGATEWAY while waiting for both clients to stop,
	 * RESTARTSNCLIENT during an SN restart, READY otherwise.
	 */
	public enum enumControlState {INITGATEWAY,RESTARTGATEWAY,RESTARTSNCLIENT,READY}

	/**
	 * Last reported health status; onStatusEvent compares against it to send only transitions.
	 */
	private GatewayHealthStatus mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;

	private enumRunState GWClientState;
	private enumRunState SNClientState;
	private enumControlState controlCommandState = enumControlState.INITGATEWAY;

	private Context mainContext;

	private GatewayController() {
		super();
		// UNKNOWN counts as not running for RESTARTSNCLIENT, which then starts the client
		// directly.
		SNClientState = GWClientState = enumRunState.UNKNOWN;
	}

	/**
	 * Returns the MQTT broker TCP port
	 *
	 * @return the brokerPort
	 */
	public int getBrokerPort() {
		// The getters delegate to GWParameters, so they reflect the latest applied configuration.
		return GWParameters.getBrokerTcpPort();
	}

	/**
	 * Returns the MQTT broker URL
	 *
	 * @return the brokerUrl
	 */
	public String getBrokerURL() {
		return GWParameters.getBrokerURL();
	}

	/**
	 * Returns the SSL certificates
	 *
	 * @return the cert
	 */
	public byte[] getCert() {
		return GWParameters.getCert();
	}

	/**
	 * Returns the gatewayId of the gateway being configured.
	 *
	 * @return gatewayId
	 */
	public String getGatewayId() {
		return GWParameters.getGwId();
	}

	/**
	 * Returns the period in seconds to be used for the keep alive timer.
	 */
	public int getKeepAlive() {
		return GWParameters.getKeepAlivePeriod();
	}

	/**
	 * Returns the SSL key
	 *
	 * @return the key
	 */
	public byte[] getKey() {
		return GWParameters.getKey();
	}

	/**
	 * Returns the password used for authentication with the MQTT broker
	 *
	 * @return the password
	 */
	public String getPassword() {
		return GWParameters.getPassword();
	}

	/**
	 * Returns the SN device SerialNumber/UUId filter.
	 *
	 * @return snFilter
	 */
	public String getSnFilter() {
		return GWParameters.getSnUuidFilter();
	}

	/**
	 * Returns the username used for authentication with the MQTT broker
	 *
	 * @return the username
	 */
	public String getUsername() {
		return GWParameters.getUserName();
	}

	public Boolean isCharging() {
		// Passing a null receiver returns the sticky battery intent without registering anything;
		// a missing plug extra gives -1, which counts as not charging.
		Intent batteryStatus = mainContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		return (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
				plugged == BatteryManager.BATTERY_PLUGGED_USB ||
				plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
	}

	/**
	 * Returns true if a custom configuration is available.
	 */
	public boolean isCustomConfigAvailable() {
		return GWParameters.isCustomConfigAvailable();
	}

	@Override
	public void onCommandEvent(ActivityEvent event) {
		GatewayLogger.log(Log.DEBUG, "Command: " + controlCommandState + " current: " + event);

		// Each shutdown event stops its dispatcher and marks its client STOPPED. Only the event
		// that finds the other client already stopped reports STOPPED and resumes a restart. For
		// example, if the GW client stops while the SN client is still STOPPING, nothing more
		// happens; when the SN client stops, both match and STARTGATEWAY is queued.
		switch (event) {
			case SHUTDOWNGWCLIENT:
				gwDispatcher.stopDispatch();
				GWClientState = enumRunState.STOPPED;
				if (SNClientState == GWClientState) {
					onStatusEvent(ConnectState.STOPPED);
					if(controlCommandState == enumControlState.RESTARTGATEWAY)
						triggerCmdExec(enumCmd.STARTGATEWAY);
				}
				break;
			case SHUTDOWNSNCLIENT:
				bleDispatcher.stopDispatch();
				SNClientState = enumRunState.STOPPED;
				if (GWClientState == SNClientState) {
					onStatusEvent(ConnectState.STOPPED);
					if(controlCommandState == enumControlState.RESTARTGATEWAY)
						triggerCmdExec(enumCmd.STARTGATEWAY);
				}
				break;
			default:
				break;
		}
	}

	public void onLogEvent(int destination, int logLevel, String textMessage) {
		// Carries level, destination and a millisecond timestamp; the text extra is added only
		// when non-empty.
		Intent logIntent = new Intent("com.torvetia.mqttsn.log");
		logIntent.putExtra("com.torvetia.mqttsn.loglevel", logLevel).
				putExtra("com.torvetia.mqttsn.logevent", destination).
				putExtra("com.torvetia.mqttsn.logtime", System.currentTimeMillis());
		if (textMessage != null && !textMessage.isEmpty())
			logIntent.putExtra("com.torvetia.mqttsn.logmessage", textMessage);
		mainContext.sendBroadcast(logIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts without an action are ignored.
		if (action == null)
			return;
		GatewayLogger.log(Log.DEBUG, "GC intent received: " + action);

		if (action.equals(Intent.ACTION_TIME_CHANGED)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date now = new Date();

			// Do tasks that are time specific.
			GatewayLogger.log(Log.DEBUG, "GC system time changed to " + df.format(now));
			// The restart runs off the broadcast thread, queued like a new configuration so it
			// never overlaps a start or stop. It unregisters this receiver, which is registered
			// again when the gateway starts.
			triggerCmdExec(enumCmd.SETCONFIG);
		}

		// The reported state comes from the current plug state, not from which action arrived, and
		// mqttsnGatewayStatus is left unchanged.
		if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Intent healthIntent = new Intent("com.torvetia.mqttsn.health");
			Boolean charging = isCharging();
			GatewayHealthStatus status = (charging ? GatewayHealthStatus.ONCHARGE : GatewayHealthStatus.OFFCHARGE);
			healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", status.name());
			context.sendBroadcast(healthIntent);
		}
	}

	@Override
	public void onStatusEvent(ConnectState status) {
		Intent healthIntent = new Intent("com.torvetia.mqttsn.health");
		boolean statusChanged = false;

		// Each case maps a connection state to a health status and marks a change only if it
		// differs from the last one.
		switch (status) {
			case CONNECTED:
				if (mqttsnGatewayStatus != GatewayHealthStatus.BKCONNECT) {
					mqttsnGatewayStatus = GatewayHealthStatus.BKCONNECT;
					statusChanged = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.BKCONNECT;
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;

			case CONNECTING:
				if (mqttsnGatewayStatus != GatewayHealthStatus.UNKNOWN) {
					mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;
					statusChanged = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;

			case NOT_CONNECTED:
				if (mqttsnGatewayStatus != GatewayHealthStatus.BKDISCONNECT) {
					mqttsnGatewayStatus = GatewayHealthStatus.BKDISCONNECT;
					statusChanged = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.BKDISCONNECT;
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;

			case STOPPED:
				if (mqttsnGatewayStatus != GatewayHealthStatus.STOPPED) {
					mqttsnGatewayStatus = GatewayHealthStatus.STOPPED;
					statusChanged = true;
				}
				mqttsnGatewayStatus = GatewayHealthStatus.STOPPED;
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", mqttsnGatewayStatus.name());
				break;

		}
		// Broadcasting only on a transition keeps repeated identical events from producing
		// repeated intents.
		if(statusChanged) {
			mainContext.sendBroadcast(healthIntent);
			onLogEvent(1, Log.DEBUG, mqttsnGatewayStatus.name());
		}
	}

	/**
	 * Does nothing if no hook was set.
	 */
	public void removeShutDownHook() {
		if (shutdownHook != null)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
	}

	private void restartGateway(){
		try {
			// Unregistering throws if the receiver is not registered; that is ignored so the
			// restart still proceeds.
			mainContext.unregisterReceiver(GatewayController.this);
		} catch (Exception e){}
		// Must be set before stopping: stopGWClient can call onCommandEvent at once, and that
		// method checks this state to queue the restart.
		controlCommandState = enumControlState.RESTARTGATEWAY;
		stopGWClient();
		stopSNClient();
	}

	public void restartSNClient(){
		triggerCmdExec(enumCmd.RESTARTSNCLIENT);
	}

	/**
	 * Applies the given configuration and queues the gateway to be (re)started with it.
	 *
	 * @return true if the command was queued
	 */
	public synchronized boolean setConfiguration(Context context, JSONObject config) {
		// The will topic and message are derived from the new gateway id and will QoS, so they
		// must follow initFromConfig.
		GWParameters.initFromConfig(context, config);
		MqcpMessage lwt = new GwMqcpLwt(GWParameters.getGwId(), GWParameters.getWillQoS());
		lwt.setFlag((byte) 0);
		GWParameters.setWillTopic(lwt.getTopic());
		GWParameters.setWillMessage(lwt.toBytes());
		return triggerCmdExec(enumCmd.SETCONFIG);
	}

	public synchronized void setFinderConfiguration(Context context, JSONObject config){
		// Nothing is broadcast when configFinder returns false; otherwise an in-app DEVICE_UPDATE
		// broadcast is sent.
		if(!GWParameters.configFinder(context, config)) return;
		Intent finderUpdateIntent = new Intent("DEVICE_UPDATE");
		LocalBroadcastManager.getInstance(mainContext).sendBroadcast(finderUpdateIntent);
	}

	synchronized private void startSNClient() {
		// Repeated starts are no-ops while the client is starting or started.
		if (SNClientState == enumRunState.STARTED || SNClientState == enumRunState.STARTING)
			return;

		// Uses the gateway address that startGWClient sets; startGateway runs that first.
		GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).initMqttsClientVector();
		SNClientState = enumRunState.STARTING;
		bleDispatcher.initialize(mainContext);
		bleDispatcher.registerListener(this);

		SNClientState = enumRunState.STARTED;
		// A delayed SN restart ends here, returning control to READY.
		if(controlCommandState == enumControlState.RESTARTSNCLIENT)
			controlCommandState = enumControlState.READY;
		GatewayLogger.log(Log.DEBUG,"GC MQTT-SN Client Started");
	}

	private synchronized void startGWClient() {
		if (GWClientState == enumRunState.STARTED || GWClientState == enumRunState.STARTING)
			return;

		GWClientState = enumRunState.STARTING;
		gwDispatcher.initialize(mainContext);

		// If the local host cannot be resolved, the failure is logged and the process exits with
		// status 1.
		InetAddress localhost = null;
		try {
			localhost = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			GatewayLogger.log(Log.WARN, "GatewwayController: Failed to create the address of the Gateway.Gateway cannot start.");
			System.exit(1);
		}
		int udpPort = GWParameters.getUdpPort();
		// The gateway address combines the gateway id, the local address and the configured UDP
		// port, and it must be set before the handler is looked up with it.
		GWParameters.setGatewayAddress(new GatewayAddress(GWParameters.getGwId(), localhost, udpPort));
		GatewayMsgHandler gwMsgHandler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
		gwMsgHandler.registerListener(this);
		gwDispatcher.registerListener(this);
		// Routes messages addressed to the gateway to its message handler.
		gwDispatcher.putHandler(GWParameters.getGatewayAddress(), gwMsgHandler);
		gwMsgHandler.initialize(mainContext);

		// Marked STARTED once the setup calls return.
		GWClientState = enumRunState.STARTED;
		GatewayLogger.log(Log.DEBUG,"GC MQTT Client Starting");
	}

	public void start(){
		triggerCmdExec(enumCmd.STARTGATEWAY);
	}

	public void stop(){
		triggerCmdExec(enumCmd.STOPGATEWAY);
	}

	private void startGateway(){
		try {
			// Registration errors are ignored so the clients still start.
			mainContext.registerReceiver(GatewayController.this,intentFilter);
		} catch (Exception e){}
		startGWClient();
		startSNClient();
		// Both clients have been started, which ends INITGATEWAY or RESTARTGATEWAY.
		controlCommandState = enumControlState.READY;
	}

	private synchronized void stopGWClient() {
		// If the client is already stopping or stopped, the shutdown event is raised at once, so a
		// restart waiting on both clients can still complete.
		if (GWClientState == enumRunState.STOPPED || GWClientState == enumRunState.STOPPING) {
			onCommandEvent(ActivityEvent.SHUTDOWNGWCLIENT);
			return;
		}
		GWClientState = enumRunState.STOPPING;

		if (gwDispatcher != null) {
			GatewayLogger.log(Log.DEBUG,"GC sending control message to stop mqttClient");
			// The client is not marked STOPPED here; that happens only when the SHUTDOWNGWCLIENT
			// event comes back.
			ControlMessage cmsg = new ControlMessage();
			cmsg.setMsgType(7);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmsg);
			gwDispatcher.putMessage(msg);
		}
	}

	private void stopGateway(){
		try {
			mainContext.unregisterReceiver(GatewayController.this);
		} catch (Exception e){}
		stopGWClient();
		stopSNClient();
		// Set right after posting the stop requests, not when the clients finish stopping.
		controlCommandState = enumControlState.READY;
	}

	synchronized private void stopSNClient() {
		// Unlike stopGWClient, an already stopping or stopped client returns without raising a
		// shutdown event.
		if (SNClientState == enumRunState.STOPPED || SNClientState == enumRunState.STOPPING)
			return;
		SNClientState = enumRunState.STOPPING;

		// Stopping the SN client posts control messages to both dispatchers, with type 10 to the
		// GW dispatcher and type 7 to the BLE dispatcher.
		if (gwDispatcher != null) {
			ControlMessage cmsg = new ControlMessage();
			cmsg.setMsgType(10);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmsg);
			gwDispatcher.putMessage(msg);
		}

		if (bleDispatcher != null) {
			ControlMessage cmsg = new ControlMessage();
			cmsg.setMsgType(7);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmsg);
			bleDispatcher.putMessage(msg);
		}
	}

	/**
	 * Returns false only if the calling thread is interrupted while enqueuing.
	 */
	private boolean triggerCmdExec(enumCmd cmd) {
		try {
			cmdQueue.put(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Scheduled by RESTARTSNCLIENT after the SN client was told to stop.
	 */
	class RestartMqttSNTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the timer thread, outside the command queue; startSNClient is synchronized
			// and also clears the RESTARTSNCLIENT state.
			startSNClient();
			// Cancelling the one-shot timer ends its thread.
			restartTimer.cancel();
		}
	}
}
