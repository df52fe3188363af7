/*
 * Counts started activities to see when the app as a whole moves between foreground and
 * background, not just between its screens. One shared instance is registered with the
 * Application. Only the count's change from zero to one and from one to zero is reported; the
 * other lifecycle callbacks do nothing.
 */
package com.torvetia.app.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Detects the app's moves between background and foreground from its activities' starts and stops,
 * and reports them to AppLaunchMeasurementManager.
 */
class AppBgFgTransitionNotifier implements Application.ActivityLifecycleCallbacks {
	private static final AppBgFgTransitionNotifier instance = new AppBgFgTransitionNotifier();
	private int started = 0;

	static AppBgFgTransitionNotifier getInstance() {
		return instance;
	}

	void register(Context appContext) {
		// Only an Application can take lifecycle callbacks; any other context silently registers
		// nothing.
		if (appContext instanceof Application)
			((Application) appContext).registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Example: A starts (1, foreground), B starts (2), A stops (1), B stops (0, background);
		// switching screens reports nothing.
		if (1 == ++started)
			AppLaunchMeasurementManager.appInForeground(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (0 == --started)
			AppLaunchMeasurementManager.appInBackground(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
