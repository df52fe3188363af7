/*
 * The constructor only builds objects. start must run first: it reads the init configuration,
 * claims an instance number and creates the request manager that every request needs. The init
 * task, when executed, fetches the remote configuration and starts the processor. Each API call
 * such as play or loadMetadata becomes a typed data item that process hands to the processors. A
 * processor's ping goes to pingTrace's queue, and the send task sends it. Opt-out and disable
 * state live in fields and in the preference store, under keys prefixed with the app id.
 */
package com.torvetia.app.sdk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The SDK core: it reads the init configuration, keeps the instance's identity, opt-out and disable
 * state, hands the app's data to the processors and logs (to Logcat, as DebugFlags allows; errors with
 * a code also become the last error).
 */
class Logger {
	private static final String TAG = "AcmeAPPSDK";
	private static final String VERSION = "ta.1.0.0.0_r01";
	/** An opt-out URL ends in "://1" (opt out) or "://0" (opt back in). */
	private static final Pattern OPT_OUT_URL = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://([01])$");

	private final Context context;
	private final String initConfig;
	private final IAppNotifier notifier;
	private final AppConfig appConfig;
	private final EventMessenger eventMessenger = new EventMessenger();
	/**
	 * Copy-on-write, so process can iterate a snapshot while startProcessors or close change the
	 * list from another thread.
	 */
	final List<AppProcessor> processors = new CopyOnWriteArrayList<AppProcessor>();
	private final AppTask initTask;
	private final AppTask sendTask;
	private final EventTrace pingTrace;
	private String appId = "";
	private PreferenceStore prefs;
	private AppRequestManager requests;
	private DemographicInfo demographicInfo;
	private MetadataManager metadataManager;
	private volatile boolean userOptOut = false;
	private volatile boolean appDisable = false;
	private volatile boolean muted = false;
	private volatile boolean deviceIdle = false;

	Logger(Context context, String initConfig, Object unused, IAppNotifier notifier, AppConfig.ConfigListener listener) {
		this.context = context.getApplicationContext();
		this.initConfig = initConfig;
		this.notifier = notifier;
		this.appConfig = new AppConfig(listener);
		this.initTask = new AppTask("SdkInit", new Runnable() {
			@Override
			public void run() {
				runInit();
			}
		});
		this.sendTask = new AppTask("SdkSend", new Runnable() {
			@Override
			public void run() {
				sendPings();
			}
		});
		// Built last, because EventTrace's constructor reads getAppConfig, which must already
		// return appConfig.
		this.pingTrace = new EventTrace(this);
	}

	static String getMeterVersion() {
		return VERSION;
	}

	static String getVersion() {
		return VERSION;
	}

	/**
	 * Reads the init configuration: it needs an "appid"; "nol_devDebug" (DEBUG, INFO, WARN, ERROR)
	 * sets the log level. Takes the lowest instance number that no running instance of the app holds.
	 */
	boolean start() {
		JSONObject config;
		try {
			config = new JSONObject(initConfig);
		} catch (Exception e) {
			logCode(1, 'E', "Invalid init configuration: %s", e.getMessage());
			return false;
		}
		appId = config.optString("appid", "");
		if (appId.isEmpty()) {
			logCode(1, 'E', "No appid in the init configuration");
			return false;
		}
		String debug = config.optString("nol_devDebug", "");
		// Only the first character counts: "DEBUG" gives 'D' and "WARN" gives 'W'; any other first
		// letter turns logging off.
		if (!debug.isEmpty())
			DebugFlags.setLevel(debug.charAt(0));
		prefs = new PreferenceStore(context);
		int instance = 1;
		// Example: with instances 1 and 2 marked true for this app id, the loop stops at 3 and
		// marks it.
		while ("true".equals(prefs.get(appId + "_sdk_curInstanceNumber_" + instance, "false")))
			instance++;
		prefs.put(appId + "_sdk_curInstanceNumber_" + instance, "true");
		demographicInfo = new DemographicInfo(prefs, instance);
		userOptOut = "true".equals(prefs.get(appId + "_sdk_userOptOut", "false"));
		appDisable = "true".equals(prefs.get(appId + "_sdk_appDisable", "false"));
		Settings.setOptedOut(userOptOut);
		// The init configuration's keys, nol_configURL among them, become parameters here, and
		// runInit later reads them.
		appConfig.load(config);
		requests = new AppRequestManager(2, this);
		log('I', "Core started: appid %s, instance %d", appId, instance);
		return true;
	}

	/**
	 * The init task: requests the configuration for the app id from the address that the init
	 * configuration gives as "nol_configURL", and takes its parameters and rules. A failed request
	 * is kept as the last error (code 9).
	 */
	void runInit() {
		String address = appConfig.getConfigSection().getString("nol_configURL");
		if (null == address || address.isEmpty()) {
			log('W', "No configuration address; the init configuration is used");
			return;
		}
		try {
			// An address without a query gets "?appid=", and one with a query gets "&appid="; the
			// app id is URL-encoded, so a space becomes "+".
			String url = address + (address.contains("?") ? "&" : "?") + "appid=" + URLEncoder.encode(appId, "UTF-8");
			request(0, "config", url, false, new Consumer<AppRequestManager.HttpResponse>() {
				@Override
				public void accept(AppRequestManager.HttpResponse response) {
					try {
						// A non-200 status is thrown so that the same handler logs it as it logs a
						// parse failure.
						if (200 != response.getStatusCode())
							throw new IllegalStateException("HTTP status " + response.getStatusCode());
						// The remote parameters overwrite same-named ones, and its rules replace
						// those of the same events.
						appConfig.load(new JSONObject(response.getBody()));
						startProcessors();
						log('I', "Configuration loaded");
					} catch (Exception e) {
						logExceptionCode(e, 9, 'E', "Configuration request failed");
					}
				}
			});
		} catch (Exception e) {
			// Catches a failure while building the address or starting the request; later failures
			// arrive through the handler or the callback.
			logExceptionCode(e, 9, 'E', "Configuration request failed");
		}
	}

	/** A GET of url through the request manager; a failed request is kept as the last error (code 9). */
	private void request(int msgType, final String id, String url, boolean deviceAgent,
			final Consumer<AppRequestManager.HttpResponse> onFinish) {
		// A handler bound to this core's request manager that acts only on errors and finished
		// responses.
		AppRequestManager.AppRequestHandler handler = requests.new AppRequestHandler(id) {
			@Override
			public void onIdle(String reqID, long reqTime) {
			}

			@Override
			public void onStart(String reqID, long reqTime) {
			}

			@Override
			public void onError(String reqID, long reqTime, Exception e) {
				logExceptionCode(e, 9, 'E', "Request failed (%s)", id);
			}

			@Override
			public void onFinish(String reqID, long reqTime, AppRequestManager.HttpResponse response) {
				onFinish.accept(response);
			}
		};
		// As the callers pass them, msgType is 0 for the configuration and 1 for pings, and
		// deviceAgent is true only for pings.
		requests.new AppRequest(id, handler, 10000, 10000, deviceAgent).get(msgType, url, 0, DemographicInfo.currentTime());
	}

	/** Creates the measurement processor over a dictionary of its own, once the configuration has a ping format. */
	private void startProcessors() {
		// Needs a ping format, and runs only once: a later configuration load does not add a
		// second processor.
		if (null == appConfig.getConfigSection().getString("nol_pingFormat") || !processors.isEmpty())
			return;
		AppProcessor processor = new AppVriVideoStartProcessor((int) DemographicInfo.uniqueId(),
				new ConfigSection(appConfig.getConfigSection()), null, null, this);
		processor.eventTrace = pingTrace;
		processor.task = sendTask;
		processors.add(processor);
	}

	/** The send task: sends each queued ping (a GET of its URL). */
	private void sendPings() {
		// Drains the queue until poll returns null; poll hands each ping out once, even when two
		// send tasks overlap.
		for (String ping; null != (ping = pingTrace.pings.poll());) {
			request(1, "ping", ping, true, new Consumer<AppRequestManager.HttpResponse>() {
				@Override
				public void accept(AppRequestManager.HttpResponse response) {
					// Example: 200 or 204 pass silently, while 404 or 500 are kept as error code
					// 9.
					if (300 <= response.getStatusCode())
						logCode(9, 'E', "Ping failed: HTTP status %d", response.getStatusCode());
				}
			});
		}
	}

	void close() {
		for (AppProcessor processor : processors) {
			// A failing processor is logged, and the others are still closed.
			try {
				processor.close();
			} catch (Exception e) {
				logException(e, 'E', "Failed to close a processor");
			}
		}
		processors.clear();
		// Null when start never succeeded.
		if (null != requests)
			requests.close();
		metadataManager = null;
		log('I', "Core closed");
	}

	void setMetadataManager(MetadataManager manager) {
		metadataManager = manager;
	}

	EventMessenger getEventMessenger() {
		return eventMessenger;
	}

	IAppNotifier getAppNotifier() {
		return notifier;
	}

	AppTask getInitTask() {
		return initTask;
	}

	AppConfig getAppConfig() {
		return appConfig;
	}

	DemographicInfo getDemographicInfo() {
		return demographicInfo;
	}

	PreferenceStore getPreferenceStore() {
		return prefs;
	}

	String getAppId() {
		return appId;
	}

	String getDeviceId() {
		return null == demographicInfo ? null : demographicInfo.getDeviceId();
	}

	String getLastError() {
		return eventMessenger.getLastError();
	}

	String getLastEvent() {
		return eventMessenger.getLastEvent();
	}

	/* ---------------------------------- measurement ---------------------------------- */

	/**
	 * Hands one data item to every processor that takes it; nothing is measured while the app is disabled.
	 * A stop pauses the processors until the next play or metadata.
	 */
	private boolean process(int type, String payload) {
		if (appDisable) {
			log('W', "App is disabled; %s not processed", DataConstants.typeNames[type]);
			return false;
		}
		ProcessorData data = new ProcessorData(type, payload, DemographicInfo.currentTime());
		for (AppProcessor processor : processors) {
			// STOP pauses, PLAY and METADATA resume, and other types leave paused as it is.
			if (DataConstants.STOP == type || DataConstants.PLAY == type || DataConstants.METADATA == type)
				processor.paused = DataConstants.STOP == type;
			try {
				if (processor.isValid(data))
					processor.execute(data);
			} catch (Exception e) {
				// Code 22; the remaining processors still get the item.
				logExceptionCode(e, 22, 'E', "Processor failed on %s", DataConstants.typeNames[type]);
			}
		}
		// True even when no processor took the item.
		return true;
	}

	private boolean processJson(int type, String json) {
		try {
			// Parsed only as a check; the processors get the original text.
			new JSONObject(json);
		} catch (Exception e) {
			logCode(2, 'E', "Invalid JSON for %s: %s", DataConstants.typeNames[type], json);
			return false;
		}
		return process(type, json);
	}

	boolean play(String json) {
		return processJson(DataConstants.PLAY, json);
	}

	boolean loadMetadata(String json) {
		return processJson(DataConstants.METADATA, json);
	}

	boolean setPlayheadPosition(long position) {
		return process(DataConstants.PLAYHEAD, String.valueOf(position));
	}

	boolean sendID3(String id3) {
		return process(DataConstants.ID3, id3);
	}

	boolean end() {
		return process(DataConstants.END, "");
	}

	boolean updateOTT(String json) {
		// A null update is processed with an empty payload and skips the JSON check.
		return null == json ? process(DataConstants.OTT, "") : processJson(DataConstants.OTT, json);
	}

	void resetAdState() {
		process(DataConstants.AD_RESET, "");
	}

	/** Stops measurement: (stopped, session killed). A disabled app's session ends. */
	Pair<Boolean, Boolean> stop() {
		process(DataConstants.STOP, "");
		return new Pair<Boolean, Boolean>(true, appDisable);
	}

	/** Moves to the background: true, or false when the session ends because the app is disabled. */
	boolean suspend() {
		process(DataConstants.SUSPEND, "");
		return !appDisable;
	}

	void setMuted(boolean muted_arg) {
		// Only a real change is processed, so repeated volume broadcasts at the same state do
		// nothing.
		if (muted != muted_arg) {
			muted = muted_arg;
			process(DataConstants.MUTE, String.valueOf(muted));
		}
	}

	void setDeviceIdle(boolean idle) {
		deviceIdle = idle;
		// Every report is processed, changed or not.
		process(DataConstants.IDLE, String.valueOf(idle));
	}

	void onTimeChanged() {
		log('I', "Device time changed");
		process(DataConstants.TIME_CHANGE, String.valueOf(DemographicInfo.currentTime()));
	}

	boolean isMuted() {
		return muted;
	}

	boolean isDeviceIdle() {
		return deviceIdle;
	}

	/* ------------------------------- opt-out and disable ------------------------------- */

	boolean userOptOut(String url) {
		Matcher token = OPT_OUT_URL.matcher(url);
		if (!token.matches()) {
			logCode(18, 'E', "Not an opt-out URL: %s", url);
			return false;
		}
		userOptOut = token.group(1).equals("1");
		prefs.put(appId + "_sdk_userOptOut", String.valueOf(userOptOut));
		Settings.setOptedOut(userOptOut);
		return true;
	}

	/** The opt-out page: the configuration's "nol_optoutURL". */
	String getOptOutURL() {
		String url = appConfig.getConfigSection().getString("nol_optoutURL");
		return null == url ? "" : url;
	}

	/** The stored state; reads the preference store. */
	boolean isOptedOut() {
		// Reads the stored value, not the field, and also counts the app's own opt-out.
		return "true".equals(prefs.get(appId + "_sdk_userOptOut", "false")) || getAppOptOutFlag();
	}

	boolean getUserOptOutFlag() {
		return userOptOut;
	}

	/** The app's own opt-out: the configuration's "nol_appOptOut". */
	boolean getAppOptOutFlag() {
		// A stored value wins over the parameter; for example, "nol_appOptOut": "1" makes this
		// true.
		return appConfig.getConfigSection().isFlagSet("nol_appOptOut");
	}

	/** Returns whether the state changed; the state is kept across runs. */
	boolean setAppDisable(boolean disable) {
		boolean changed = appDisable != disable;
		appDisable = disable;
		// Written even when unchanged. Example: setAppDisable(true) while already disabled stores
		// true and returns false.
		prefs.put(appId + "_sdk_appDisable", String.valueOf(disable));
		return changed;
	}

	boolean getAppDisable() {
		return appDisable;
	}

	/* ------------------------------------- logging ------------------------------------- */

	void log(char level, String format, Object... args) {
		// Checked first, so a message for a level that is off is never formatted.
		if (!DebugFlags.isEnabled(level))
			return;
		String message = format(format, args);
		switch (Character.toUpperCase(level)) {
		case 'E':
			Log.e(TAG, message);
			break;
		case 'W':
			Log.w(TAG, message);
			break;
		case 'I':
			Log.i(TAG, message);
			break;
		default:
			// Only 'D' reaches this branch, since isEnabled rejects any character outside DIWE.
			Log.d(TAG, message);
		}
	}

	void log(int errorCode, char level, String format, Object... args) {
		logCode(errorCode, level, format, args);
	}

	void log(Throwable t, char level, String format, Object... args) {
		logException(t, level, format, args);
	}

	void logException(Throwable t, char level, String format, Object... args) {
		// Example: "Request failed (ping)" with an IOException gives "Request failed (ping):
		// java.io.IOException: ...".
		log(level, "%s: %s", format(format, args), String.valueOf(t));
	}

	void logExceptionCode(Throwable t, int errorCode, char level, String format, Object... args) {
		logCode(errorCode, level, "%s: %s", format(format, args), String.valueOf(t));
	}

	/** Logs, and keeps the message with its code as the last error. */
	void logCode(int errorCode, char level, String format, Object... args) {
		String message = format(format, args);
		// Kept before the level check in log, so the last error is updated even when logging is
		// off.
		eventMessenger.postError(errorCode, message);
		log(level, "(%d) %s", errorCode, message);
	}

	void logWithErrorCode(int errorCode, char level, String message) {
		logCode(errorCode, level, "%s", message);
	}

	private static String format(String format, Object... args) {
		try {
			// Without arguments the text is used as is, so a literal '%' cannot fail; a bad format
			// also falls back to the raw text.
			return 0 == args.length ? format : String.format(format, args);
		} catch (Exception e) {
			return format;
		}
	}
}
