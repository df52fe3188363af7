/*
 * Broadcast receiver that calls onTimeChanged on the current core for each intent it receives, or
 * does nothing while no core is set.
 */
package com.torvetia.app.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells the core that the device time was changed. */
class TimeChangeReceiver extends BroadcastReceiver {
	private volatile Logger core;

	TimeChangeReceiver(Logger core) {
		this.core = core;
	}

	void setCore(Logger core_arg) {
		core = core_arg;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Reads the volatile field once, so the null check and the call use the same core even if
		// setCore runs in between.
		Logger current = core;
		if (null != current)
			current.onTimeChanged();
	}
}
