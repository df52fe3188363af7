/*
 * Two unbounded queues. The run loop drains API calls onto the log at info level; track fills the
 * ping queue, which Logger's send task drains. The active flag gates only the calls; pings are
 * queued regardless of it.
 */
package com.torvetia.app.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Traces the app's API calls while CAT logging is on: each call is queued and written to the core's
 * log by the tracer's own thread. Also queues the measurement pings that the processors generate.
 */
class EventTrace extends Thread {
	private final Logger core;
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> pings = new LinkedBlockingQueue<String>();
	private volatile boolean active;

	EventTrace(Logger core) {
		super("EventTrace_" + DemographicInfo.uniqueId());
		setDaemon(true);
		this.core = core;
		AppConfig config = core.getAppConfig();
		// Active when there is no configuration; otherwise it follows the configuration's CAT
		// switch.
		active = null == config || config.isCatLoggingEnabled();
	}

	@Override
	public void run() {
		try {
			// take blocks until a call arrives; an interrupt, from deactivate or elsewhere, ends
			// the loop and the thread.
			while (!isInterrupted())
				core.log('I', "API trace: %s", calls.take());
		} catch (InterruptedException e) {
			// deactivated
		}
	}

	void trackApi(String api) {
		if (active)
			calls.offer(api);
	}

	void trackApiWithText(String api, String text) {
		trackApi(api + "(" + text + ")");
	}

	void trackApiWithFlag(String api, boolean flag) {
		trackApi(api + "(" + flag + ")");
	}

	void trackApiWithNumber(String api, long number) {
		trackApi(api + "(" + number + ")");
	}

	void trackApiWithJson(String api, JSONObject json) {
		trackApi(api + "(" + json + ")");
	}

	void traceCall(String api) {
		trackApi(api);
	}

	void traceCallWithData(String api, JSONObject data) {
		trackApiWithJson(api, data);
	}

	/** Queues a measurement ping of a processor. */
	void track(int kind, int trackerId, int msgType, long timestamp, String ping, String key, Object extra) {
		// The key appears only in the debug log; the ping itself is what is queued.
		core.log('D', "Ping queued (%s): %s", key, ping);
		pings.offer(ping);
	}

	void activate() {
		active = true;
	}

	void deactivate() {
		active = false;
		// Pending calls are dropped and the thread is stopped. activate afterwards sets the flag
		// again but does not restart the thread.
		calls.clear();
		interrupt();
	}

	void setActive(boolean active_arg) {
		active = active_arg;
	}

	boolean isActive() {
		return active;
	}
}
