/*
 * Builds one SDK pointed at a local measurement server and waits for its configuration. It then
 * feeds the SDK playback metadata and playheads, toggles opt-out and app state, shuts it down and
 * prints the ping count. Nothing is asserted, so the printed output is the result.
 */
package com.torvetia.app.sdk;

import android.content.Context;

import java.nio.file.Paths;

import measurement.MeasurementServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's part: starts the SDK, reports playback through it, queries it and closes it. Run with the README's command, against the measurement server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppSdkExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MeasurementServer server = new MeasurementServer(0, Paths.get("stubs/measurement/config.json"));
		JSONObject config = new JSONObject().put("appid", "PABCDEFGH-1234-ABCD-1234-ABCDEFGHIJKL")
				.put("nol_devDebug", "INFO").put("nol_configURL", server.address() + "/config");
		AppSdk sdk = new AppSdk(context, config, (code, description) -> System.out.println("notified: " + code + " " + description));
		System.out.println("valid: " + sdk.isValid() + ", meter version " + AppSdk.getMeterVersion());
		System.out.println("device id " + sdk.getDeviceId() + ", demographic id " + sdk.getDemographicId());
		// The opt-out URL stays empty until the configuration from nol_configURL is in place, so
		// playback starts only after that.
		while (sdk.userOptOutURLString().isEmpty())
			Thread.sleep(10);
		sdk.play(new JSONObject());
		sdk.loadMetadata(new JSONObject().put("type", "content").put("assetid", "vid-1").put("title", "Episode 1").put("length", "1800"));
		for (long position = 0; position < 3; position++)
			sdk.setPlayheadPosition(position);
		sdk.loadMetadata(new JSONObject().put("type", "preroll").put("assetid", "ad-1"));
		// An empty ID3 string sets an error, which the next line prints as the last error.
		sdk.sendID3("");
		System.out.println("last error: " + sdk.getLastError() + ", last event: " + sdk.getLastEvent());
		sdk.userOptOut("nielsenappsdk://1");
		System.out.println("opt-out page " + sdk.userOptOutURLString() + ", opted out: " + sdk.getOptOutStatus());
		// Opting back in leaves the kept opt-out status false for later instances.
		sdk.userOptOut("nielsenappsdk://0");
		sdk.appInBackground(context);
		sdk.appInForeground(context);
		sdk.stop();
		sdk.end();
		sdk.close();
		// The pause gives pings sent in the background time to reach the server before they are
		// counted.
		Thread.sleep(500);
		System.out.println("the server received " + server.pings().size() + " pings");
		server.stop();
	}
}
