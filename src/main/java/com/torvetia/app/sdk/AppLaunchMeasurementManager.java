/*
 * Both entry points share record, which writes the state and then its time in milliseconds under
 * two keys.
 */
package com.torvetia.app.sdk;

import android.content.Context;

/**
 * Records the app's moves to the background and foreground, with their time, in the SDK's
 * preference store; it needs no SDK instance.
 */
class AppLaunchMeasurementManager {

	static void appInBackground(Context context) {
		record(context, "background");
	}

	static void appInForeground(Context context) {
		record(context, "foreground");
	}

	private static void record(Context context, String state) {
		if (null == context)
			return;
		// The store is given the application context, never the activity that was passed in.
		PreferenceStore prefs = new PreferenceStore(context.getApplicationContext());
		prefs.put("sdk_appState", state);
		prefs.put("sdk_appStateTime", String.valueOf(DemographicInfo.currentTime()));
	}
}
