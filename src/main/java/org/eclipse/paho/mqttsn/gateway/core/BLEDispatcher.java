/*
 * A single reading thread takes messages from a shared queue and routes each, by type, to the
 * handler for its device. The handler map is read and changed only inside dispatch, on that
 * thread. getInstance returns the one shared object. initialize must run before putMessage,
 * because messages put earlier find no queue and are dropped. Handlers report their events back to
 * this object, which passes them on to the one registered listener.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.mqttsn.gateway.client.mesh.MeshClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * The dispatcher of the SN client: the twin of GWDispatcher for messages keyed by Bluetooth device (type 1
 * MQTT-SN from a device, 2 MQTT from that device's broker connection, 3 control), with one ClientMsgHandler per
 * device. Control 9 ends a device's session; 7 ends every session and shuts the dispatcher down. The devices' MQTT-SN
 * packets come from the MeshClientInterface that initialize starts.
 */
public class BLEDispatcher implements Runnable, OnHandlerEventListener {
	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static BLEDispatcher instance = null;
	private Context appContext;
	private MsgQueue dataQueue;
	private Thread readingThread;
	/**
	 * volatile so that the loop in run sees stopDispatch when it is called from another thread.
	 */
	private volatile boolean running;
	private OnHandlerEventListener listener;
	private MeshClientInterface clientInterface;
	/**
	 * Keyed by the device's Bluetooth address string, so a device keeps the same handler across
	 * messages until control 9 or 7 removes it.
	 */
	private final Map<String, ClientMsgHandler> handlers = new HashMap<String, ClientMsgHandler>();

	public static synchronized BLEDispatcher getInstance() {
		if (instance == null)
			instance = new BLEDispatcher();
		return instance;
	}

	public void initialize(Context context) {
		appContext = context;
		// A fresh queue drops anything still queued from an earlier initialize.
		dataQueue = new MsgQueue();
		// An earlier reading thread is interrupted so that, if it is waiting in get, it leaves run
		// through the InterruptedException branch.
		if (readingThread != null && readingThread.isAlive())
			readingThread.interrupt();
		readingThread = new Thread(this, "BLEDispatcher");
		// running is set before start so the new thread's loop does not exit at once.
		running = true;
		readingThread.start();
		clientInterface = new MeshClientInterface();
		try {
			// A failure here is only logged; the reading thread keeps running.
			clientInterface.initialize(context);
		} catch (MqttsException e) {
			GatewayLogger.log(Log.WARN, "BLED " + e.getMessage());
		}
	}

	public void registerListener(OnHandlerEventListener l) {
		listener = l;
	}

	public void putMessage(Message message) {
		// Before initialize there is no queue, and the message is dropped silently.
		if (dataQueue != null) {
			// Control messages (type 3) jump to the front, so a shutdown or session end is handled
			// ahead of queued data.
			if (message.getType() == 3)
				dataQueue.addFirst(message);
			else
				dataQueue.addLast(message);
		}
	}

	public void stopDispatch() {
		// The loop tests the flag only between messages, so a thread waiting in get still takes
		// and dispatches one more message before leaving.
		running = false;
	}

	@Override
	public void run() {
		try {
			// Each pass blocks in get until a message arrives. An interrupt ends the loop as well.
			while (running)
				dispatch((Message) dataQueue.get());
		} catch (InterruptedException e) {
			GatewayLogger.log(Log.INFO, "BLED interrupted.");
		}
		GatewayLogger.log(Log.VERBOSE, "BLED dispatcher stopped");
	}

	/** The device's handler; a new one for an MQTT-SN message of a device that has none. */
	private ClientMsgHandler handler(BluetoothDevice device, boolean create) {
		// Without create, an unknown device yields null. Only type 1 passes true, so broker and
		// control messages never create a handler.
		ClientMsgHandler handler = handlers.get(device.getAddress());
		if (null == handler && create) {
			handler = new ClientMsgHandler(device);
			// The handler is set up, and this dispatcher registered as its listener, before it is
			// stored.
			handler.initialize(appContext);
			handler.registerListener(this);
			handlers.put(device.getAddress(), handler);
		}
		return handler;
	}

	private void dispatch(Message message) {
		BluetoothDevice device = message.getDevice();
		switch (message.getType()) {
		case 1:
			// A type 1 message lacking either a device or an MQTT-SN payload is dropped.
			if (null != device && null != message.getMqttsMessage())
				handler(device, true).handleMqttsMessage(message.getMqttsMessage(), message.getClientInterface());
			break;
		case 2:
			// MQTT for a device with no handler is dropped.
			ClientMsgHandler handler = null == device ? null : handler(device, false);
			if (null != handler && null != message.getMqttMessage())
				handler.handleMqttMessage(message.getMqttMessage());
			break;
		case 3:
			ControlMessage control = message.getControlMessage();
			if (null == control)
				break;
			// Control 7 first goes to every handler so each can close its broker connection. Then
			// the map is emptied, the client interface stopped, the loop told to stop, and the
			// listener sent SHUTDOWNSNCLIENT.
			if (control.getMsgType() == 7) {
				GatewayLogger.log(Log.DEBUG, "BLED shutting down");
				for (ClientMsgHandler each : handlers.values())
					each.handleControlMessage(control);
				handlers.clear();
				if (null != clientInterface)
					clientInterface.stop();
				stopDispatch();
				onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);
			} else if (null != device && null != handler(device, false)) {
				handler(device, false).handleControlMessage(control);
				if (control.getMsgType() == 9)
					handlers.remove(device.getAddress());
			}
			break;
		default:
			GatewayLogger.log(Log.INFO, "BLED message of unknown type " + message.getType());
		}
	}

	@Override
	public void onCommandEvent(ActivityEvent event) {
		// With no listener registered, the event is discarded.
		if (null != listener)
			listener.onCommandEvent(event);
	}

	@Override
	public void onStatusEvent(ConnectState state) {
		if (null != listener)
			listener.onStatusEvent(state);
	}
}
