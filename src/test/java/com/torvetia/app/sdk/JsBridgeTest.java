/*
 * Exercises the JS handler bridge, which takes JSON messages posted from a web page and answers
 * them as strings. Each test initialises an SDK through an init message that names the owner, the
 * app id as droidid and the server's configuration URL. It waits until that configuration is
 * applied. It then sends queries or playback calls under the handler's action name and checks the
 * replies or the pings the server receives.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import measurement.MeasurementServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	static final String DROID_ID = AppSdkTest.APP_ID;

	MeasurementServer server;

	@After
	public void stopServer() {
		if (null != server)
			server.stop();
	}

	/**
	 * Wraps data in the envelope the bridge reads: owner, action, and a payload with id, droidid
	 * and data.
	 */
	static String message(String action, String id, JSONObject data) throws Exception {
		return new JSONObject().put("owner", "NielsenAppSDKJSHandler").put("action", action)
				.put("payload", new JSONObject().put("id", id).put("droidid", DROID_ID).put("data", data)).toString();
	}

	JSONObject init(NielsenAppSDKJSHandler bridge, String id, String droidId) throws Exception {
		// One server per test, reused when init is called again for another id.
		server = null == server ? new MeasurementServer(0, Paths.get("stubs/measurement/config.json")) : server;
		JSONObject ggParams = new JSONObject().put("nol_sdkDebug", "ERROR").put("nol_configURL", server.address() + "/config");
		// Replacing the app id lets a test init with a droidid that is not valid.
		String init = message("init", id, new JSONObject().put("ggParams", ggParams)).replace(DROID_ID, droidId);
		return new JSONObject(bridge.postMessage(init)).getJSONObject("payload");
	}

	@Test
	public void initAndQueriesAnswerThePage() throws Exception {
		NielsenAppSDKJSHandler bridge = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "ggPM");
		JSONObject reply = init(bridge, "p1", DROID_ID);
		assertEquals("true", reply.getString("result"));
		assertEquals("android", reply.getString("platform"));
		assertEquals("false", init(bridge, "p2", "not-an-app-id").getString("result"));
		// With another owner the reply is the bare string false rather than a JSON message.
		assertEquals("false", bridge.postMessage(message("init", "p3", new JSONObject()).replace("NielsenAppSDKJSHandler", "SomeoneElse")));

		String[][] queries = { { "optoutstatus", "false" }, { "meterversion", AppSdk.getMeterVersion() } };
		for (String[] query : queries) {
			// Queries use the handler's action name. The reply echoes the queried event as its
			// action and carries the answer in payload.value.
			JSONObject answer = new JSONObject(bridge.postMessage(message("ggPM", "p1", new JSONObject().put("event", query[0]))));
			assertEquals(query[0], answer.getString("action"));
			assertEquals(query[1], answer.getJSONObject("payload").getString("value"));
		}
		String demographicId = new JSONObject(bridge.postMessage(message("ggPM", "p1", new JSONObject().put("event", "demographicid"))))
				.getJSONObject("payload").getString("value");
		assertEquals(64, demographicId.length());
		awaitConfiguration(bridge, "ggPM", "p1");
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		// After a timeout message the count of registered receivers falls, which the await below
		// waits for.
		bridge.postMessage(message("timeout", "p1", new JSONObject()));
		AppSdkTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() < receivers);
		bridge.close();
	}

	/** Waits until the SDK behind id has its configuration from the server (its opt-out page is the server's). */
	void awaitConfiguration(NielsenAppSDKJSHandler bridge, String action, String id) throws Exception {
		AppSdkTest.await(() -> {
			try {
				JSONObject query = new JSONObject().put("event", "optouturl").put("param1", new JSONObject());
				return new JSONObject(bridge.postMessage(message(action, id, query)))
						.getJSONObject("payload").getString("value").equals(server.address() + "/optout");
			} catch (Exception e) {
				return false;
			}
		});
		// Extra time after the URL appears, before pings are expected.
		Thread.sleep(100);
	}

	@Test
	public void legacyAndTrackEventActionsReachTheServer() throws Exception {
		NielsenAppSDKJSHandler legacy = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "ggPM");
		init(legacy, "p1", DROID_ID);
		awaitConfiguration(legacy, "ggPM", "p1");
		JSONObject content = new JSONObject().put("type", "content").put("assetid", "web-1").put("title", "Web");
		legacy.postMessage(message("ggPM", "p1", new JSONObject().put("event", "loadMetadata").put("param1", content)));
		legacy.postMessage(message("ggPM", "p1", new JSONObject().put("event", "setplayheadposition").put("param1", 0)));
		// Metadata and then a playhead of 0 give exactly two pings: the content ping and the start
		// ping.
		AppSdkTest.await(() -> server.pings().size() == 2);
		assertTrue(server.pings().stream().anyMatch(p -> p.contains("event=content&ac=content&type=content&asset=web-1")));
		assertTrue(server.pings().stream().anyMatch(p -> p.contains("event=start")));
		legacy.close();

		// A bridge under the trackEvent action passes player events given in param1 on to
		// tracking.
		NielsenAppSDKJSHandler tracking = new NielsenAppSDKJSHandler(RuntimeEnvironment.getApplication(), "trackEvent");
		assertEquals("true", init(tracking, "t1", DROID_ID).getString("result"));
		awaitConfiguration(tracking, "trackEvent", "t1");
		JSONObject event = new JSONObject().put("event", "playhead").put("type", "content").put("playheadPosition", "0")
				.put("metadata", new JSONObject().put("content", content.put("assetid", "web-2")));
		tracking.postMessage(message("trackEvent", "t1", new JSONObject().put("event", "playhead").put("param1", event)));
		AppSdkTest.await(() -> server.pings().stream().anyMatch(p -> p.contains("asset=web-2")));
		tracking.close();
	}
}
