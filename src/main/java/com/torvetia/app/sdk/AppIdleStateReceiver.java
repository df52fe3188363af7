/*
 * On any broadcast it receives, it reads the current doze state from PowerManager rather than from
 * the intent and passes it to the core.
 */
package com.torvetia.app.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/** Tells the core when the device enters or leaves doze (API 23 and later). */
@TargetApi(23)
class AppIdleStateReceiver extends BroadcastReceiver {
	private final Logger core;

	AppIdleStateReceiver(Logger core) {
		this.core = core;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The core processes every report, even an unchanged one.
		if (null != power && null != core)
			core.setDeviceIdle(power.isDeviceIdleMode());
	}
}
