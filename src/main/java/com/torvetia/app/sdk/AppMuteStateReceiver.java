/*
 * On each broadcast it treats a music-stream volume of zero as muted and reports that to the core,
 * which acts only on a change.
 */
package com.torvetia.app.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/** Tells the core whether the device's media volume is muted when the volume changes. */
class AppMuteStateReceiver extends BroadcastReceiver {
	private final Logger core;
	private final Context context;

	AppMuteStateReceiver(Logger core, Context context) {
		this.core = core;
		this.context = context;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Uses the context given at construction, not the one passed to onReceive.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (null != audio && null != core)
			core.setMuted(0 == audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
