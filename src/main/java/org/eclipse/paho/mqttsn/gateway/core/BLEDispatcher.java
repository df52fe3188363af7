package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * The dispatcher of the SN client: the twin of GWDispatcher for messages keyed by Bluetooth device (type 1
 * MQTT-SN from a device, 2 MQTT from that device's broker connection, 3 control). Control 7 shuts it down.
 */
public class BLEDispatcher implements Runnable, OnHandlerEventListener {
	private static BLEDispatcher instance = null;
	private Context appContext;
	private MsgQueue dataQueue;
	private Thread readingThread;
	private volatile boolean running;
	private OnHandlerEventListener listener;

	public static synchronized BLEDispatcher getInstance() {
		if (instance == null)
			instance = new BLEDispatcher();
		return instance;
	}

	public void initialize(Context context) {
		appContext = context;
		dataQueue = new MsgQueue();
		if (readingThread != null && readingThread.isAlive())
			readingThread.interrupt();
		readingThread = new Thread(this, "BLEDispatcher");
		running = true;
		readingThread.start();
	}

	public void registerListener(OnHandlerEventListener l) {
		listener = l;
	}

	public void putMessage(Message message) {
		if (dataQueue != null) {
			if (message.getType() == 3)
				dataQueue.addFirst(message);
			else
				dataQueue.addLast(message);
		}
	}

	public void stopDispatch() {
		running = false;
	}

	@Override
	public void run() {
		try {
			while (running)
				dispatch((Message) dataQueue.get());
		} catch (InterruptedException e) {
			GatewayLogger.log(4, "BLED interrupted.");
		}
		GatewayLogger.log(2, "BLED dispatcher stopped");
	}

	private void dispatch(Message message) {
		if (message.getType() != 3) {
			GatewayLogger.log(3, "BLED no client handler for a message of type " + message.getType());
			return;
		}
		ControlMessage control = message.getControlMessage();
		if (null != control && control.getMsgType() == 7) {
			GatewayLogger.log(3, "BLED shutting down");
			stopDispatch();
			onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);
		}
	}

	@Override
	public void onCommandEvent(ActivityEvent event) {
		if (null != listener)
			listener.onCommandEvent(event);
	}

	@Override
	public void onStatusEvent(ConnectState state) {
		if (null != listener)
			listener.onStatusEvent(state);
	}
}
