package com.torvetia.app.sdk;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's part: starts the SDK, reports playback through it, queries it and closes it. Run with the README's command. */
@RunWith(RobolectricTestRunner.class)
public class AppSdkExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject config = new JSONObject().put("appid", "PABCDEFGH-1234-ABCD-1234-ABCDEFGHIJKL")
				.put("nol_devDebug", "INFO").put("nol_optoutURL", "https://optout.example.invalid/");
		AppSdk sdk = new AppSdk(context, config, (code, description) -> System.out.println("notified: " + code + " " + description));
		System.out.println("valid: " + sdk.isValid() + ", meter version " + AppSdk.getMeterVersion());
		System.out.println("device id " + sdk.getDeviceId() + ", demographic id " + sdk.getDemographicId());
		sdk.play(new JSONObject());
		sdk.loadMetadata(new JSONObject().put("type", "content").put("assetid", "vid-1"));
		for (long position = 0; position < 3; position++)
			sdk.setPlayheadPosition(position);
		sdk.sendID3("");
		System.out.println("last error: " + sdk.getLastError() + ", last event: " + sdk.getLastEvent());
		sdk.userOptOut("nielsenappsdk://1");
		System.out.println("opt-out page " + sdk.userOptOutURLString() + ", opted out: " + sdk.getOptOutStatus());
		sdk.userOptOut("nielsenappsdk://0");
		sdk.appInBackground(context);
		sdk.appInForeground(context);
		sdk.stop();
		sdk.end();
		sdk.close();
		System.out.println("valid after close: " + sdk.isValid());
	}
}
