/*
 * Feeds the event tracker a scripted stream of player events as JSON and counts the pings the
 * local measurement server receives after each one. Once the configuration is in place, each event
 * is sent and the loop waits for the expected total. It then pauses to catch any extra ping before
 * asserting the exact count. The end checks the ad and start pings and the opt-out flag.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import measurement.MeasurementServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

	/**
	 * Builds one player event: its name, whether content or an ad is playing, the playhead
	 * position as a string and the metadata.
	 */
	static JSONObject event(String name, String type, String position, JSONObject metadata) throws Exception {
		return new JSONObject().put("event", name).put("type", type).put("playheadPosition", position).put("metadata", metadata);
	}

	@Test
	public void aPlayerEventStreamBecomesSdkCallsAndPings() throws Exception {
		MeasurementServer server = new MeasurementServer(0, Paths.get("stubs/measurement/config.json"));
		NielsenEventTracker tracker = new NielsenEventTracker(RuntimeEnvironment.getApplication(),
				new JSONObject().put("appid", AppSdkTest.APP_ID).put("nol_configURL", server.address() + "/config"), null);
		AppSdkTest.await(() -> tracker.userOptOutURLString().equals(server.address() + "/optout"));
		Thread.sleep(100);
		JSONObject content = new JSONObject().put("content", MeasurementTest.content("v1"));
		// Reparsing makes a separate copy of content with the ad metadata added, so content itself
		// gets no ad key.
		JSONObject ad = new JSONObject(content.toString()).put("ad", new JSONObject().put("type", "preroll").put("assetid", "a1"));
		String[] stream = {
			event("playhead", "content", "0", content).toString(),
			event("playhead", "content", "1", content).toString(),
			event("playhead", "ad", "0", ad).toString(),
			"{\"event\":\"pause\"}",
			"{\"optout\":\"nielsenappsdk://1\"}",
			event("playhead", "content", "0", content).toString(),
			"{\"event\":\"complete\"}",
		};
		// Pings after each step: content and start; the same content reloaded; ad, content and the restart's
		// start; pause stops; opt-out only sets the flag; the resumed content is reloaded; complete ends.
		int[] pings = { 2, 3, 6, 6, 6, 7, 7 };
		for (int i = 0; i < stream.length; i++) {
			tracker.trackEvent(new JSONObject(stream[i]));
			// Copied into a local so the lambda below can capture it, which the changing i cannot
			// be.
			int count = pings[i];
			AppSdkTest.await(() -> server.pings().size() >= count);
			// Waiting only for at least count would miss a late extra ping, so the pause lets one
			// arrive before the exact check.
			Thread.sleep(150);
			assertEquals(stream[i], count, server.pings().size());
		}
		assertEquals(1, server.pings().stream().filter(p -> p.startsWith("/ping?event=ad&ac=ad&")).count());
		assertEquals(2, server.pings().stream().filter(p -> p.startsWith("/ping?event=start&")).count());
		assertTrue(tracker.getOptOutStatus());
		server.stop();
	}
}
