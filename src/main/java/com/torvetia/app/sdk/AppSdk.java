package com.torvetia.app.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import java.io.Closeable;

import org.json.JSONObject;

/**
 * Public API of the App SDK. Applications use it to initialize the SDK and to report
 * playback events, metadata and opt-out requests.
 */
public class AppSdk implements AppConfig.ConfigListener, Closeable {

	/* ------------------------------------------------------------------------------ */
	/** @brief Inner class that is used to release the SDK resources on a separate thread
	 *  to avoid blocking the current thread.
	 */
	/* ------------------------------------------------------------------------------ */
	class CloseThread extends Thread {
		/**
		 * The release order is the tracker, then the metadata manager, then the core, then the
		 * receivers. Any exception ends the remaining steps. It is logged only while the core is
		 * still set, so an exception after the core has been closed is not logged.
		 */
		@Override
		public void run() {
			// Stop the tracker if it exists
			if (null != tracker) {
				// Log API
				tracker.trackApi("close");

				// Deactivate logging from EventTrace
				tracker.deactivate();
				// Clearing the field makes later API calls skip tracing.
				tracker = null;
			}

			try {
				/* Close metadata manager first */
				if (null != metadataManager) {
					// The core was handed this manager through setMetadataManager() in
					// initialize(), so the manager is closed while the core still exists.
					metadataManager.close();
					metadataManager = null;
				}

				/* Close core now */
				if (null != core) {
					// Log API
					core.log('I', "close API");

					// Reset the stored entry for the current instance number
					DemographicInfo demoInfo = core.getDemographicInfo();
					// The stored entry is read through the core, so this must run before
					// core.close(). For example, an app id "A" with instance number 2 gives the
					// key "A_sdk_curInstanceNumber_2". That key is overwritten with the string
					// "false", not removed.
					PreferenceStore prefStore = core.getPreferenceStore();
					if (prefStore != null && demoInfo != null) {
						prefStore.put(core.getAppId() + "_sdk_curInstanceNumber_" + demoInfo.getInstanceNumber(), "false");
					}

					// close Core
					core.close();

					// Set core object to null
					core = null;
				}

				/* Unregister the broadcast receivers */
				if (null != appContext) {
					// Receivers are created only after core.start() succeeds. If initialization
					// failed earlier they are still null and are skipped.
					if (null != muteStateReceiver)
						appContext.unregisterReceiver(muteStateReceiver);

					// The idle receiver exists only on API 23 and later, so the same version check
					// guards its unregistration.
					if (isMarshmallowOrLater() && null != idleStateReceiver)
						appContext.unregisterReceiver(idleStateReceiver);

					if (null != timeChangeReceiver)
						appContext.unregisterReceiver(timeChangeReceiver);
				}
			} catch (Exception ex) {
				// Log message
				if (null != core) {
					// Exceptions from closing the core or unregistering receivers come after the
					// core is cleared, so they are not logged.
					core.log('E', "close API - EXCEPTION : %s ", ex.getMessage());
				}
			}
		}
	}

	// Last life cycle notifier observer created
	static private AppBgFgTransitionNotifier lifeCycleNotifier = null;

	/** Android application context object */
	private Context appContext = null;

	/** Mute receiver object */
	private AppMuteStateReceiver muteStateReceiver = null;

	/** Idle state receiver object for API level >= 6.0 */
	private AppIdleStateReceiver idleStateReceiver = null;

	/** Device time-change receiver */
	private TimeChangeReceiver timeChangeReceiver = null;

	/** Tracker for debugging */
	private EventTrace tracker = null;

	/** Thread that performs the close */
	private CloseThread closeThread = null;

	/** Indicates whether tracking is suspended or not */
	private boolean trackingSuspended = false;

	/** Core component */
	private Logger core = null;

	/** Metadata manager component */
	private MetadataManager metadataManager = null;

	/**
	 * @brief AppSdk constructor
	 *
	 * This is a deprecated constructor for backwards compatibility.
	 *
	 * @param context_arg Context of the Android application invoking the SDK
	 * @param strNSDKConfig_arg NSDK Init JSON string object
	 * @param callback_arg Callback interface object
	 *
	 */
	@Deprecated
	public AppSdk(Context context_arg, String strNSDKConfig_arg, IAppNotifier callback_arg) {
		// The constructors swallow every Exception and Error. Construction never fails visibly, so
		// callers must check isValid() to learn whether the SDK started.
		boolean bInit = false;

		/* Initialize logger module */
		try {
			/* initialize internal components */
			bInit = initialize(context_arg, strNSDKConfig_arg, callback_arg);
		} catch (Exception trow) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: constructor API - EXCEPTION : %s ", trow.getMessage());
		} catch (Error err) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: constructor API - ERROR : %s ", err.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('D', "Acme AppSDK: constructor API - %s ", bInit ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief AppSdk constructor
	 *
	 * This is the new constructor for initializing the SDK.
	 *
	 * @param context_arg Context of the Android application invoking the SDK
	 * @param jsonConfig_arg NSDK Init JSON object
	 * @param callback_arg Callback interface object
	 *
	 */
	public AppSdk(Context context_arg, JSONObject jsonConfig_arg, IAppNotifier callback_arg) {
		boolean bInit = false;
		String strNSDKConfig = null;

		/* Initialize logger module */
		try {
			// An empty JSON object ("{}", length 0) is passed as null, so initialize() rejects it
			// the same way as a null object.
			if (null != jsonConfig_arg && (0 < jsonConfig_arg.length()))
				strNSDKConfig = jsonConfig_arg.toString();

			/* initialize internal components */
			bInit = initialize(context_arg, strNSDKConfig, callback_arg);
		} catch (Exception trow) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: constructor API - EXCEPTION : %s ", trow.getMessage());
		} catch (Error err) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: constructor API - ERROR : %s ", err.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('D', "Acme AppSDK: constructor API - %s ", bInit ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Checks the debug level is enabled or not
	 * @param level_arg Debug level to be checked
	 * @return true if debug level is enabled, otherwise false
	 */
	static boolean isLogLevelEnabled(char level_arg) {
		if (DebugFlags.isEnabled(level_arg))
			return true;
		else
			return false;
	}

	/**
	 * @brief Plays or sends metadata
	 * @param strMetadata_arg Metadata string
	 * @return boolean true if successful, otherwise false
	 */
	private boolean playInternal(String strMetadata_arg) {
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithText("play", strMetadata_arg);
		}

		// A null string and an empty string are treated alike as empty metadata.
		boolean bPlayed = false, isEmptyMetadata = (null == strMetadata_arg || strMetadata_arg.isEmpty());

		// Log message
		if (null != core)
			core.log('D', "Acme AppSDK: play API - %s ", isEmptyMetadata ? "EMPTY" : strMetadata_arg);

		/* Play audio based on Content Metadata */
		if (null == core) {
			// Without a core, errors go straight to Logcat when level 'E' is enabled.
			if (isLogLevelEnabled('E'))
				Log.e("AcmeAPPSDK", "Acme AppSDK: play API - Failed initialization");
		} else {
			if (isEmptyMetadata) {
				// Unlike loadMetadata, play does not reject empty input. A null or empty string is
				// replaced by a default JSON object that holds only a channel name.
				strMetadata_arg = "{ \"nol_channelName\":\"defaultChannelName\" }";
				core.log('D', "Acme AppSDK: play API - empty or null JSON; using default: %s ", strMetadata_arg);
			}

			/* Play silently */
			bPlayed = core.play(strMetadata_arg);
		}
		return bPlayed;
	}

	/**
	 * @brief Gets the current meter version
	 *
	 * A version string of 14 characters gets an "o" suffix.
	 *
	 * @return the current meter version
	 */
	public static String getMeterVersion() {
		// Get meter version string
		String strMeterVersion = Logger.getMeterVersion();

		// check the length of the version string
		if (null != strMeterVersion && 14 == strMeterVersion.length()) {
			// add Opt-Status letter to the version string
			strMeterVersion = strMeterVersion + "o";

			// store the meter version string in DemographicInfo
			DemographicInfo.setMeterVersion(strMeterVersion);
		}

		// Log message
		if (isLogLevelEnabled('D'))
			Log.d("AcmeAPPSDK",
					"getMeterVersion API - "
							+ ((null == strMeterVersion || strMeterVersion.isEmpty()) ? "NONE" : strMeterVersion));

		// Return version
		return strMeterVersion;
	}

	/**
	 * @brief Gets the last life cycle observer created or acquired
	 *
	 * @return global app life cycle observer object if created otherwise null
	 */
	static AppBgFgTransitionNotifier getLifeCycleNotifier() {
		// This is shared by all AppSdk instances. It stays null until registerLifeCycleObserver()
		// is called with a non-null context.
		return lifeCycleNotifier;
	}

	/**
	 * @brief Registers a broadcast receiver for Idle State transitions on API 23+
	 */
	@TargetApi(23)
	private void registerIdleReceiver() {
		// Log message
		if (null != core)
			core.log('D', "Idle mode Register : AppSdk");

		// Instantiate idle mode receiver filter object
		IntentFilter idleFilter = new IntentFilter();

		// Register for doze mode changes
		idleFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

		// Register receiver to listen for doze mode changes
		idleStateReceiver = new AppIdleStateReceiver(core);
		// The receiver is registered on the application context. CloseThread unregisters it
		// through the same appContext.
		appContext.registerReceiver(idleStateReceiver, idleFilter);

	}

	/**
	 * @brief Registers a broadcast receiver to detect time-change events on the device.
	 */
	private void registerTimeChangeReceiver() {
		// Instantiate receiver filter object
		IntentFilter tcFilter = new IntentFilter();

		// only interested in device time-change events
		tcFilter.addAction(Intent.ACTION_TIME_CHANGED);

		// Register receiver object
		timeChangeReceiver = new TimeChangeReceiver(core);
		// The core is used right after this call, so it must be non-null. This method is only
		// called from initialize() after core.start() succeeds.
		appContext.registerReceiver(timeChangeReceiver, tcFilter);

		// Log message
		core.log('D', "Registered broadcast receiver for device time change");
	}

	/**
	 * @brief Helper function to register the SDK life cycle observer
	 *
	 * @param ctx_arg Context object to application
	 */
	public static void registerLifeCycleObserver(Context ctx_arg) {
		// A null context only logs a warning and registers nothing.
		if (null != ctx_arg) {
			// The notifier is static, so the first AppSdk to register it wins. Later instances log
			// that it is already registered and reuse it.
			if (null == lifeCycleNotifier) {
				// Create the new observer and initialize with the application context
				Log.i("AcmeAPPSDK", "Registering LifeCycleObserver for App Background/Foreground auto-detection");
				lifeCycleNotifier = AppBgFgTransitionNotifier.getInstance();
				lifeCycleNotifier.register(ctx_arg.getApplicationContext());
			} else {
				Log.i("AcmeAPPSDK", "LifeCycleObserver is already registered");
			}
		} else {
			Log.w("AcmeAPPSDK",
					"Failed to register the LifeCycleObserver as the application context object is invalid");
		}
	}

	/**
	 * @brief Sets the debug output level
	 * @param level_arg Debug level to be set
	 */
	public static void setDebug(char level_arg) {
		DebugFlags.setLevel(level_arg);
	}

	/**
	 * @brief Creates the Intent object
	 * @return IntentFilter object
	 */
	IntentFilter createIntentFilter() {
		// initialize() obtains its filter, receiver, core and manager only through these
		// package-private factories. Overriding them changes what initialize() builds.
		return new IntentFilter();
	}

	/**
	 * @brief Creates the mute state receiver object
	 * @return AppMuteStateReceiver object
	 */
	AppMuteStateReceiver createMuteStateReceiver(Logger core, Context ctx) {
		return new AppMuteStateReceiver(core, ctx);
	}

	/**
	 * @brief Creates the Core object
	 * @return Logger core object
	 */
	Logger createCore(Context context_arg, String initConfig_arg, IAppNotifier callback_arg,
			AppConfig.ConfigListener configListener_arg) {
		// The third Logger argument is always null from this factory.
		return new Logger(context_arg, initConfig_arg, null, callback_arg, configListener_arg);
	}

	/**
	 * @brief Creates the metadata manager object
	 * @return MetadataManager object
	 */
	MetadataManager createMetadataManager(AppSdk sdk_arg, Logger core_arg,
			Context context_arg, String initConfig_arg,
			IAppNotifier callback_arg, AppConfig.ConfigListener configListener_arg) {
		return new MetadataManager(sdk_arg, core_arg, context_arg, initConfig_arg, callback_arg, configListener_arg);
	}

	/**
	 * @brief Sets the tracking is suspended or not flag
	 * @param suspend_arg true is suspended, otherwise false
	 * @return None
	 */
	void setTrackingSuspended(boolean suspend_arg) {
		// This flag gates only the tracker calls in play, loadMetadata, end, stop, sendID3,
		// setPlayheadPosition, updateOTT and userOptOut. All other APIs are traced regardless of
		// it.
		trackingSuspended = suspend_arg;
	}

	/**
	 * @brief Initialization api internally called by the constructor AppSdk
	 *        initializes core, metadata manager, tracker and registers
	 *        broadcast receivers for mute, idle state and time change.
	 *
	 * @param context_arg Context of the Android application invoking the SDK
	 * @param strNSDKConfig_arg NSDK Init JSON string object
	 * @param callback_arg Callback interface object
	 *
	 */
	boolean initialize(Context context_arg, String strNSDKConfig_arg, IAppNotifier callback_arg) {
		boolean bInit = false;
		// A null or empty config, or a null context, returns false without creating anything or
		// calling close(). The close thread stays null, so a later close() is a no-op.
		if (null != strNSDKConfig_arg && !strNSDKConfig_arg.isEmpty() && null != context_arg) {
			// This try has no catch. An exception from any step still runs the finally block,
			// which calls close(), and then reaches the constructor's catch.
			try {
				/* context obtained is associated to application */
				appContext = context_arg.getApplicationContext();

				/* Initialize logger module */
				core = createCore(context_arg, strNSDKConfig_arg, callback_arg, this);

				// Log message
				core.log('D', "Acme AppSDK: constructor API - %s ", strNSDKConfig_arg);

				/* create the thread for close activity */
				closeThread = new CloseThread();

				/* Start the core logger module */
				if (core.start()) {
					/* Instantiating Appsdk Metadata Manager module */
					metadataManager = createMetadataManager(this, core, appContext, strNSDKConfig_arg, callback_arg, this);

					/* Back reference for metadata submission functions */
					core.setMetadataManager(metadataManager);

					// Instantiate volume change receiver filter object
					IntentFilter muteFilter = createIntentFilter();

					// Register for volume changes
					muteFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

					// Create a new mute state receiver
					muteStateReceiver = createMuteStateReceiver(core, appContext);

					// Register the receiver
					appContext.registerReceiver(muteStateReceiver, muteFilter);

					/*
					 * Check API level >= 6.0, register idle state observer
					 */
					if (isMarshmallowOrLater()) {
						registerIdleReceiver();
					}

					/* Register time-change receiver */
					registerTimeChangeReceiver();

					// Register the life-cycle observer to detect the application going background
					// and foreground
					registerLifeCycleObserver(appContext);

					/* create tracker for errors */
					tracker = new EventTrace(core);
					// The tracker is started last, after all receivers are registered.
					tracker.start();

					/* successful start of appsdk */
					bInit = true;
				} else {
					// Log message
					if (isLogLevelEnabled('E'))
						Log.e("AcmeAPPSDK", "Acme AppSDK: constructor API - FAILED; initialization failed");
				}
			} finally {
				/* check if works were completed successfully or not */
				if (bInit) {
					// Success events are posted and the init task is run only after every
					// component and receiver has been set up.
					if (null != core) {
						/* post SDK init success message */
						if (null != core.getEventMessenger())
							core.getEventMessenger().postEvent(0, "App SDK was successfully initiated");

						/* update delegate about SDK init event */
						if (null != core.getAppNotifier())
							core.getAppNotifier().notifyEvent(0, "App SDK was successfully initiated");

						/* Notify init event to SDK */
						core.getInitTask().execute();
					}
				} else {
					// On failure, resources are released asynchronously on the close thread, so
					// the constructor returns before cleanup finishes.
					close();
				}
			}
		}
		return bInit;
	}

	/**
	 * @brief Loads metadata JSON into the tracking thread for send
	 * @param strMetadata_arg Metadata string
	 * @return boolean true if successful, otherwise false
	 */
	boolean loadMetadataInternal(String strMetadata_arg) {
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithText("loadMetadata", strMetadata_arg);
		}

		boolean bSent = false, isEmptyMetadata = (null == strMetadata_arg || strMetadata_arg.isEmpty());

		// Log message
		if (null != core)
			core.log('D', "Acme AppSDK: loadMetadata API - %s ", isEmptyMetadata ? "EMPTY" : strMetadata_arg);

		/* Load metadata string */
		if (null == core) {
			if (isLogLevelEnabled('E'))
				Log.e("AcmeAPPSDK", "Acme AppSDK: loadMetadata API - Failed initialization");
		} else if (isEmptyMetadata) {
			// Null or empty metadata is rejected here and never reaches the core.
			core.log('E', "Acme AppSDK: loadMetadata API - Metadata JSON empty or null");
		} else {
			/* Load the metadata */
			bSent = core.loadMetadata(strMetadata_arg);
		}
		return bSent;
	}

	/**
	 * @brief Puts the SDK in a disabled or enabled state.
	 *
	 * @param appDisableStatus_arg Boolean value to set the appDisable flag to
	 * @return None
	 */
	public void appDisableApi(boolean appDisableStatus_arg) {
		// Tracker tracing here ignores trackingSuspended.
		boolean bChangedState = false;
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApiWithFlag("appDisableApi", appDisableStatus_arg);
		}

		try {
			// Log message
			if (null != core)
				core.log('I', "appDisableApi %s ", appDisableStatus_arg ? "TRUE" : "FALSE");

			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "appDisableApi API - Failed initialization");
			} else {
				// This records whether the core changed its disable state, not the requested
				// value.
				bChangedState = core.setAppDisable(appDisableStatus_arg);
			}

		} catch (Exception ex) {
			// Log message
			if (null != core)
				core.log('E', "appDisableApi API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "appDisableApi API. %s", bChangedState ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Informs the Appsdk that the application has moved to the background.
	 *
	 * @param ctx_arg See parameter "context_arg" in the constructor. Context of the android
	 * 		  application invoking the SDK.
	 * 
	 *@return None
	 *
	 */
	public void appInBackground(Context ctx_arg)
	{
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_)
		{
			// Log API
			tempTracker_.trackApi("appInBackground");
		}

		// Log message
		if (null != core)
		{
			core.log('I', "appInBackground API - Started");
		}

		// The lifecycle event is forwarded even when the core is null. Only the surrounding
		// logging depends on the core.
		AppLaunchMeasurementManager.appInBackground(ctx_arg);

		// Log message
		if (null != core)
		{
			core.log('I', "appInBackground API - Ended");
		}
	}

	/**
	 * @brief Informs the Appsdk that the application has returned to the Foreground.
	 */
	public void appInForeground(Context ctx_arg)
	{
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_)
		{
			// Log API
			tempTracker_.trackApi("appInForeground");
		}

		// Log message
		if (null != core)
		{
			core.log('I', "appInForeground API - Started");
		}

		// The lifecycle event is forwarded even when the core is null. Only the surrounding
		// logging depends on the core.
		AppLaunchMeasurementManager.appInForeground(ctx_arg);

		// Log message
		if (null != core)
		{
			core.log('I', "appInForeground API - Ended");
		}
	}

	/**
	 * @brief Get core object reference
	 * @return Logger object
	 */
	Logger getCore() {
		return core;
	}

	/**
	 * @brief Sets a new core object reference
	 * @param core_arg Logger object
	 */
	void setCore(Logger core_arg) {
		// A null argument is ignored. Only the time-change receiver is moved to the new core. The
		// mute and idle receivers keep the core they were created with.
		if (null != core_arg) {
			core = core_arg;
			if (null != timeChangeReceiver)
				timeChangeReceiver.setCore(core_arg);
		}
	}

	/**
	 * @brief Closes all opened resources at java layer
	 * @return None
	 */
	@Override
	public void close() {
		try {
			// Start the close thread
			if (null != closeThread && !closeThread.isAlive()) {
				// A Thread can be started only once. A second close() made while the thread is
				// still running is skipped by the isAlive() check. A call made after the thread
				// has finished throws IllegalThreadStateException, which is caught here. By then
				// the core is null, so nothing is logged.
				closeThread.start();
			}
		} catch (IllegalThreadStateException ie) {
			// Log message
			if (null != core)
				core.log('I', "IllegalThreadStateException occurred while starting sdk close thread. %s",
						ie.getLocalizedMessage());
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('I', "Exception occurred while starting sdk close thread. %s ", e.getLocalizedMessage());
		}
	}

	/**
	 * @brief Checks if the current SDK runs on API level >= 6.0
	 * @return true if the SDK on API level >= 6.0, false otherwise
	 */
	boolean isMarshmallowOrLater() {
		// VERSION_CODES.M is API level 23.
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * @brief Get tracker reference
	 * @return EventTrace object
	 */
	EventTrace getTracker() {
		return tracker;
	}

	/**
	 * @brief Signals end of play
	 * @return None
	 */
	public void end() {
		boolean bSent = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApi("end");
		}

		try {

			/* Check that the SDK was initialized */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "end API - Failed initialization");
			} else {
				/* Signal the end of play to the core */
				bSent = core.end();
			}

		} catch (Exception ex) {
			// Log message
			if (null != core)
				core.log('E', "end API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "end API. %s", bSent ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Performs actual opt out status query
	 * @return boolean opt-out status if True then the user is opted out
	 */
	boolean queryOptOutStatus() {
		// Only getOptOutStatus() calls this, and only when not on the main thread.
		boolean bOptOut = false;
		try {
			/* Check if SDK init was not completed successfully, log error and return */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getOptOutStatus API - Failed initialization");
			} else {
				/* Query the opt-out status from the core */
				bOptOut = core.isOptedOut();
			}
		} catch (Exception e) {
			// Log exception
			if (null != core)
				core.log('E', "getOptOutStatus API - EXCEPTION: %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('D', "getOptOutStatus API. %s ", bOptOut ? "TRUE" : "FALSE");
		}

		return bOptOut;
	}

	/**
	 * @brief Checks the appDisable flag of the core
	 *
	 * @return true or false with respect to the value of the appDisable flag
	 */
	public boolean getAppDisable() {
		boolean appDisableStatus = false;
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getAppDisable");
		}

		try {
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getAppDisable API - Failed initialization");
			} else
				appDisableStatus = core.getAppDisable();
		} catch (Exception ex) {
			// Log message
			if (null != core)
				core.log('E', "getAppDisable API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "getAppDisable API. %s", appDisableStatus ? "FAILED" : "SUCCESS");
		}
		return appDisableStatus;
	}

	/**
	 * @brief Gets the demographic id
	 * @return String demographic id if successful, otherwise empty string
	 */
	public String getDemographicId() {
		// Init
		String strDemoId = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getDemographicId");
		}

		try {
			// The result stays "" when the core or its demographic info is missing.
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getDemographicId API - Failed initialization");
			} else {
				DemographicInfo demographicInfo = core.getDemographicInfo();

				// check demographic info object
				if (null != demographicInfo)
					strDemoId = demographicInfo.getDemographicId();
			}
		} catch (Exception ex) {
			// Log exception
			if (null != core)
				core.log('E', "getDemographicId API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core) {
				core.log('I', "getDemographicId API. DemographicId(%s)", strDemoId);
				core.log('D', "getDemographicId API - %s ",
						(null == strDemoId || strDemoId.isEmpty()) ? "FAILED" : "SUCCESS");
			}
		}

		return strDemoId;
	}

	/**
	 * @brief Gets the device id used by the SDK
	 * @return String device id if successful, otherwise empty string
	 */
	public String getDeviceId() {
		// Init
		String strDeviceId = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getDeviceId");
		}

		try {
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getDeviceId API - Failed initialization");
			} else {
				/* Get Device ID */
				strDeviceId = core.getDeviceId();
			}
		} catch (Exception ex) {
			// Log exception
			if (null != core)
				core.log('E', "getDeviceId API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core) {
				// Log device id
				core.log('I', "getDeviceId API. DeviceId(%s)", strDeviceId);
				// Only a null id counts as FAILED. An empty string from the core is logged as
				// SUCCESS.
				core.log('D', "getDeviceId API - %s ", (null == strDeviceId) ? "FAILED" : "SUCCESS");
			}
		}

		// return device id
		return strDeviceId;
	}

	/**
	 * @brief Gets the cause for the last error
	 * @return String the last error
	 */
	public String getLastError() {
		String strLastError = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getLastError");
		}

		try {
			// Check if SDK init was not completed successfully, log error and return
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getLastError API - Failed initialization");
			} else {
				/* get last error */
				strLastError = core.getLastError();
			}
		} catch (Exception ex) {
			// Log exception
			if (null != core)
				core.log('E', "getLastError API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core) {
				// Log last error
				core.log('I', "getLastError API. Error(%s)", (null == strLastError || strLastError.isEmpty()) ? "NONE"
						: strLastError);
			}
		}

		// return the last error
		return strLastError;
	}

	/**
	 * @brief Gets the last event fired by the SDK
	 * @return String name representing the last event
	 */
	public String getLastEvent() {
		// Init
		String strEvent = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getLastEvent");
		}

		try {
			/* Check if SDK init was not completed successfully, log error and return */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getLastEvent API - Failed initialization");
			} else {
				/* get last event */
				strEvent = core.getLastEvent();
			}
		} catch (Exception e) {

			// Log exception
			if (null != core)
				core.log('E', "getLastEvent API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "getLastEvent API. Event(%s)",
						(null == strEvent || strEvent.isEmpty()) ? "NONE" : strEvent);
		}

		return strEvent;
	}

	/**
	 * @brief Gets the NUID from the app
	 * @return String NUID object if successful, otherwise empty string
	 */
	public String getNielsenId() {
		// init
		String strNuId = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getNielsenId");
		}

		try {
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "getNielsenId API - Failed initialization");
			} else {
				// This returns the same value as getDeviceId().
				strNuId = core.getDeviceId();
			}
		} catch (Exception ex) {
			// Log exception
			if (null != core)
				core.log('E', "getNielsenId API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core) {
				core.log('I', "getNielsenId API. NUID(%s)", strNuId);
				core.log('D', "getNielsenId API - %s ", (null == strNuId) ? "FAILED" : "SUCCESS");
			}
		}

		// return value
		return strNuId;
	}

	/**
	 * @brief Gets the opt out status of the user
	 * @return boolean opt-out status if True then the user is opted out
	 */
	@SuppressLint("WrongThread")
	public boolean getOptOutStatus() {
		// Off the main thread, the status is queried through queryOptOutStatus(). On the main
		// thread only the user and app opt-out flags held by the core are read. A null core gives
		// false on both paths.
		boolean bOptOut = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("getOptOutStatus");
		}

		// Check if we are on UI thread and use provided opt-status
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Query the opt-out status
			bOptOut = queryOptOutStatus();
		} else {
			/*
			 * On the UI thread use the opt-out flags held by the core.
			 */
			bOptOut = null != core && (core.getUserOptOutFlag() || core.getAppOptOutFlag());
		}

		return bOptOut;
	}

	/**
	 * @brief Checks if the SDK is alive and running without being stopped
	 * @return boolean particular to whether the SDK is alive. TRUE means it is
	 *         running
	 */
	public boolean isValid() {
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("isValid");
		}

		// validate for core and metadata manager
		boolean bValid = (null == core || null == metadataManager) ? false : true;

		/* Log is valid flag */
		if (null != core)
			core.log('D', "isValid API - %s ", bValid ? "TRUE" : "FALSE");

		// The SDK is valid only while both the core and the metadata manager are set. stop() and
		// suspend() can clear both, and so can CloseThread.
		return bValid;
	}

	/**
	 * @brief Loads metadata via the metadata manager module
	 * @deprecated Please see {@link #loadMetadata(JSONObject)} as its replacement.
	 */
	@Deprecated
	public void loadMetadata(String metadata_arg) {
		boolean bSent = false;
		try {
			/* Check for valid metadata string */
			bSent = loadMetadataInternal(metadata_arg);
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: loadMetadata API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "Acme AppSDK: loadMetadata API. %s", bSent ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Loads metadata via the metadata manager module
	 *
	 * @param metadata_arg A JSON object that contains the metadata for the stream being played
	 */
	public void loadMetadata(JSONObject metadata_arg) {
		boolean bSent = false;
		String strMetaData = null;
		try {
			// parse JSONObject to String object
			if (null != metadata_arg && (0 < metadata_arg.length()))
				strMetaData = metadata_arg.toString();

			// An empty JSONObject becomes null here, so loadMetadataInternal() rejects it.
			bSent = loadMetadataInternal(strMetaData);

		} catch (Exception trow) {
			// Log message
			if (null != core)
				core.log('E', "loadMetadata API - EXCEPTION : %s ", trow.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "loadMetadata API - %s ", bSent ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Interface callback when cat logging is turned off; stops and releases the tracker.
	 */
	@Override
	public void onCatLoggingDisabled() {
		// Log message
		if (null != core)
			core.log('D', "CAT logging is disabled ! ");

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Call Tracker close
		if (null != tempTracker_) {
			tempTracker_.deactivate();
			// The field is cleared after deactivating, so later API calls skip tracing until a new
			// tracker is created. onCatLoggingEnabled() does not create one.
			tracker = null;
		}
	}

	/**
	 * @brief Interface callback when cat logging is turned on; enables the tracker.
	 */
	@Override
	public void onCatLoggingEnabled() {
		// Log message
		if (null != core) {
			core.log('D', "CAT logging is enabled ! ");

			// Get tracker reference
			EventTrace tempTracker_ = tracker;

			// Call Tracker enable
			if (null != tempTracker_) {
				tempTracker_.activate();

				// This reads the field, not the local copy, so it depends on the tracker not being
				// cleared between these two lines.
				tracker.setActive(true);
			}
		}
	}

	/**
	 * @brief Plays metadata - non-silent
	 * @deprecated Please see {@link #play(JSONObject)} as its replacement.
	 */
	@Deprecated
	public void play(String strMetadata_arg) {
		boolean bPlayed = false;
		try {
			/* Play the metadata */
			bPlayed = playInternal(strMetadata_arg);
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: play API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "Acme AppSDK: play API. %s", bPlayed ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Plays metadata - non-silent
	 *
	 * @param metadata_arg A JSON object that contains the metadata for the stream being played
	 */
	public void play(JSONObject metadata_arg) {
		boolean bMetadata = false;
		String strMetaData = null;

		try {
			// Parse the JSONObject to string object
			if (null != metadata_arg && (0 < metadata_arg.length()))
				strMetaData = metadata_arg.toString();

			// An empty JSONObject becomes null here, so playInternal() substitutes the default
			// channel metadata.
			bMetadata = playInternal(strMetaData);

		} catch (Exception trow) {
			// Log message
			if (null != core)
				core.log('E', "Acme AppSDK: play API - EXCEPTION : %s ", trow.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "Acme AppSDK: play API - %s ", bMetadata ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Sends ID3 to core
	 * @param strID3_arg ID3
	 * @return None
	 */
	public void sendID3(String strID3_arg) {
		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithText("sendID3", strID3_arg);
		}

		boolean bSent = false;
		try {
			boolean isEmptyMetadata = (null == strID3_arg || strID3_arg.isEmpty());
			// Log id3
			if (null != core)
				core.log('I', "sendId3  ID3 tag %s ", isEmptyMetadata ? "EMPTY" : strID3_arg);

			/* Check for valid ID3 string */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "sendID3 API - Failed initialization");
			} else if (isEmptyMetadata) {
				// An empty ID3 tag is logged with error code 8 and not sent to the core.
				core.logWithErrorCode(8, 'E', "sendID3 API - FAILED; ID3 tag empty or null");
			} else {
				bSent = core.sendID3(strID3_arg);
			}
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('E', "sendID3 API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "sendID3 API. %s", bSent ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Updates the SDK with the playhead position
	 *
	 * @param position_arg playhead position
	 *
	 * @return None
	 */
	public void setPlayheadPosition(long position_arg) {
		boolean bSet = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithNumber("setPlayheadPosition", position_arg);
		}

		try {
			/* Check for valid playhead position */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "setPlayheadPosition API - Failed initialization");
			} else {
				/* Set the playhead position */
				bSet = core.setPlayheadPosition(position_arg);
			}
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('E', "setPlayheadPosition API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "setPlayheadPosition API. %s", bSet ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Signals end of play and kills a session if the core requests it
	 * @return None
	 */
	public void stop() {
		boolean bStopped = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApi("stop");
		}

		// Log message
		if (null != core)
			core.log('I', "stop");

		// local variable
		boolean bKilledSession = false;

		try {
			Pair<Boolean, Boolean> stopInfo_ = null;

			/* Stop the core */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "stop API - Failed initialization");
			} else {
				// The pair's first value says whether the core stopped and the second whether it
				// killed the session. The core and the metadata manager are released only when
				// both are true. After that, every API takes its "Failed initialization" branch
				// and isValid() returns false. The receivers, the tracker and the close thread are
				// left in place.
				stopInfo_ = core.stop();
				if (null != stopInfo_) {
					bStopped = stopInfo_.first;
					bKilledSession = stopInfo_.second;
					// Both conditions must hold. A stop that does not kill the session keeps the
					// core for reuse.
					if (bStopped && bKilledSession) {
						/* Reset the core object */
						core = null;

						if (null != metadataManager) {
							metadataManager.close();
							metadataManager = null;
						}
					}
				}
			}
		} catch (Exception e) {
			// an exception means the stop failed
			bStopped = false;

			// Log message
			if (null != core)
				core.log('E', "stop API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "stop API. %s", (bStopped ? "SUCCESS" : "FAILED") + (bKilledSession ? " - KILLED" : ""));
		}
	}

	/**
	 * @brief Suspends SDK operation; the core is released if it could not be suspended.
	 * @return None
	 */
	public void suspend() {
		// Default status
		boolean bSuspended = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("suspend");
		}

		try {
			/* Suspend the core */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "suspend API - Failed initialization");
			} else {
				// update status
				bSuspended = core.suspend();

				/* Reset the core object */
				if (!bSuspended) {
					// A failed suspend releases the core and the metadata manager, the same way
					// stop() does when it kills a session. A successful suspend keeps both.
					core = null;

					if (null != metadataManager) {
						metadataManager.close();
						metadataManager = null;
					}
				}
			}
		} catch (Exception e) {
			// Log message
			if (null != core)
				core.log('E', "suspend API - EXCEPTION : %s ", e.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "suspend API. %s", bSuspended ? "BACKGROUND" : "TERMINATED");
		}
	}

	/**
	 * @brief Passes the OTT configuration to the core
	 * @param configOTT_arg OTT JSON object
	 * @return None
	 */
	public void updateOTT(JSONObject configOTT_arg) {
		String strOTTConfig = null;
		boolean bUpdated = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithJson("updateOTT", configOTT_arg);
		}

		try {
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "updateOTT API - Failed initialization");
			} else {
				// An empty OTT object is passed to the core as null rather than being rejected
				// here.
				if (null != configOTT_arg && (0 < configOTT_arg.length()))
					strOTTConfig = configOTT_arg.toString();

				bUpdated = core.updateOTT(strOTTConfig);
			}

		} catch (Exception ex) {
			// Log message
			if (null != core)
				core.log('E', "updateOTT API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "updateOTT API. %s", bUpdated ? "SUCCESS" : "FAILED");
		}
	}

	/**
	 * @brief Passes the user's opt-out URL to the core
	 * @param strOptOutUrl_arg URL string
	 * @return boolean true if successful, otherwise false
	 */
	public boolean userOptOut(String strOptOutUrl_arg) {
		boolean bOptOut = false;

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_ && !trackingSuspended) {
			// Log API
			tempTracker_.trackApiWithText("userOptOut", strOptOutUrl_arg);
		}

		try {
			/* Get empty string status */
			boolean isEmptyOptOutURL = (null == strOptOutUrl_arg || strOptOutUrl_arg.isEmpty());

			// check string
			if (null != core)
				core.log('I', "optOutURLString %s ", isEmptyOptOutURL ? "NONE" : strOptOutUrl_arg);

			/* Check if SDK init was not completed successfully, log error and return */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "userOptOut API - Failed initialization");
			} else if (isEmptyOptOutURL) {
				// An empty opt-out URL is logged with error code 18 and not sent to the core.
				core.logWithErrorCode(18, 'E', "userOptOut API - FAILED; empty or null parameter");
			} else {
				bOptOut = core.userOptOut(strOptOutUrl_arg);
			}
		} catch (Exception ex) {
			// Log exception
			if (null != core)
				core.log('E', "userOptOut API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core)
				core.log('I', "userOptOut API. %s", bOptOut ? "SUCCESS" : "FAILED");
		}

		return bOptOut;
	}

	/**
	 * @brief Returns the current opt-out URL
	 * @return String URL
	 */
	public String userOptOutURLString() {
		String strURL = "";

		// Get tracker reference
		EventTrace tempTracker_ = tracker;

		// Check tracker
		if (null != tempTracker_) {
			// Log API
			tempTracker_.trackApi("userOptOutURLString");
		}

		try {
			/* Check if SDK init was not completed successfully, log error and return */
			if (null == core) {
				if (isLogLevelEnabled('E'))
					Log.e("AcmeAPPSDK", "userOptOutURLString API - Failed initialization");
			} else {
				/* Get the opt-out URL */
				strURL = core.getOptOutURL();

				// check string
				core.log('I', "userOptOut %s ", strURL);
			}
		} catch (Exception ex) {
			// Log message
			if (null != core)
				core.log('E', "userOptOutURLString API - EXCEPTION : %s ", ex.getMessage());
		} finally {
			// Log message
			if (null != core) {
				// check string
				boolean isEmpty = (strURL == null || strURL.isEmpty());

				// check status
				core.log('I', "userOptOutURLString API. URL(%s)", strURL);
				core.log('D', "userOptOutURLString API - %s ", (isEmpty ? "FAILED" : "SUCCESS") + "; " + strURL);
			}
		}
		return strURL;
	}
}
