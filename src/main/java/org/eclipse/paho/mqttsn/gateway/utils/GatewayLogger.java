/*
 * Logs every line to Logcat and forwards those at or above the GWParameters log level to the
 * GatewayController, when one exists. Connection events are appended to an event log in the folder
 * that GWParameters sets. copyRptFile snapshots that log to a .bk file and restarts it, and
 * cleanUpBackup removes the .send copy. The file methods are synchronized on the class, so an
 * append never interleaves with a copy.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.paho.mqttsn.gateway.GatewayController;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;

/**
 * The gateway's log, on Android's priority scale (2 verbose to 6 error): every line goes to Logcat, and lines at
 * the configured level or above to the controller's log broadcast. Connection events go to the event log
 * gateway_event.log in the log folder, which starts with a 30-byte header and is uploaded to the backend.
 */
public class GatewayLogger {
	private static final String TAG = "MQTTSNGateway";
	private static final String EVENT_LOG = "gateway_event.log";
	private static volatile String logFilePath;

	public static void log(int level, String msg) {
		// Levels outside 2..6 are clamped first, so both Logcat and the broadcast see a valid
		// priority.
		int priority = fromPriority(level);
		Log.println(priority, TAG, msg);
		GatewayController controller = GatewayController.getInstance();
		if (null != controller && priority >= GWParameters.getLogLevel())
			controller.onLogEvent(0, priority, msg);
	}

	/** An Android priority, kept within the scale. */
	public static int fromPriority(int priority) {
		// Example: 7 becomes 6 and 0 becomes 2.
		return Math.max(Log.VERBOSE, Math.min(Log.ERROR, priority));
	}

	/** The folder of the event log; null while no configuration set one (uploads are off then). */
	public static String getLogFilePath() {
		return logFilePath;
	}

	static void setLogFilePath(String path) {
		logFilePath = path;
	}

	/** Records a client's connection event: "time,clientId,state,reason". */
	public static synchronized void reportConnection(String clientId, byte state, byte reason) {
		// With no folder set there is no event log, and the event is dropped.
		if (null == logFilePath)
			return;
		File log = new File(logFilePath, EVENT_LOG);
		try {
			if (!log.exists())
				writeHeader(log);
			try (FileOutputStream out = new FileOutputStream(log, true)) {
				// One line per event, with the time in whole seconds since the epoch.
				out.write(String.format("%d,%s,%d,%d\n", System.currentTimeMillis() / 1000, clientId, state, reason)
						.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			Log.w(TAG, "event log: " + e);
		}
	}

	private static void writeHeader(File log) throws IOException {
		try (FileOutputStream out = new FileOutputStream(log)) {
			// Overwrites the file. The text is padded or cut to 29 characters plus a newline,
			// which is 30 bytes when all of it is single-byte UTF-8.
			out.write(String.format("%-29.29s\n", "gateway_event.log v1 " + GWParameters.getGwId()).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Moves the event log to gateway_event.log.bk for an upload and starts it again with its header. */
	public static synchronized void copyRptFile() throws MqttsException {
		File log = new File(logFilePath, EVENT_LOG);
		if (!log.exists())
			return;
		try {
			// The copy replaces any older .bk. Only after it succeeds is the log cut back to its
			// header, so a failed copy keeps all events.
			Files.copy(log.toPath(), new File(logFilePath, EVENT_LOG + ".bk").toPath(), StandardCopyOption.REPLACE_EXISTING);
			writeHeader(log);
		} catch (IOException e) {
			throw new MqttsException("Failed to copy the event log: " + e.getMessage());
		}
	}

	/** Deletes the uploaded copy, gateway_event.log.send, once the backend acknowledged it. */
	public static synchronized void cleanUpBackup() {
		if (null != logFilePath)
			new File(logFilePath, EVENT_LOG + ".send").delete();
	}
}
