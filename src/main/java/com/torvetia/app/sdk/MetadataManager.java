/*
 * Holds the SDK, core logger and app context from construction until close clears them; the other
 * constructor arguments are not kept.
 */
package com.torvetia.app.sdk;

import android.content.Context;

/** Holds what metadata submission needs beside the core: the SDK, the core and the app's context. */
class MetadataManager {
	private AppSdk sdk;
	private Logger core;
	private Context context;

	MetadataManager(AppSdk sdk, Logger core, Context context, String initConfig, IAppNotifier notifier,
			AppConfig.ConfigListener listener) {
		this.sdk = sdk;
		this.core = core;
		this.context = context;
	}

	/**
	 * Drops all three references so they no longer keep those objects reachable; any later use
	 * sees null fields.
	 */
	void close() {
		sdk = null;
		core = null;
		context = null;
	}
}
