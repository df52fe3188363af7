/*
 * Checks which pings the SDK sends to a local measurement server for given metadata and playheads.
 * Each test gets its own server. start builds an SDK and waits until its core has processors, a
 * sign the configuration is in place. pings waits for a count, pauses for late arrivals and
 * asserts the exact total.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import measurement.MeasurementServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	final MeasurementServer server;

	public MeasurementTest() throws Exception {
		server = new MeasurementServer(0, Paths.get("stubs/measurement/config.json"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** An SDK for the app id, pointed at the server, once it has its configuration. */
	AppSdk start(String appId) throws Exception {
		AppSdk sdk = new AppSdk(RuntimeEnvironment.getApplication(),
				new JSONObject().put("appid", appId).put("nol_configURL", server.address() + "/config"), null);
		AppSdkTest.await(() -> !sdk.getCore().processors.isEmpty());
		return sdk;
	}

	static JSONObject content(String assetId) throws Exception {
		// The ampersand in the title checks query encoding: in the ping it becomes %26 and the
		// spaces become +.
		return new JSONObject().put("type", "content").put("assetid", assetId).put("title", "News & more").put("length", "600");
	}

	/**
	 * Returns every ping so far, not only the new ones, after checking that exactly count have
	 * arrived.
	 */
	List<String> pings(int count) throws Exception {
		AppSdkTest.await(() -> server.pings().size() >= count);
		Thread.sleep(100);
		assertEquals(count, server.pings().size());
		return server.pings();
	}

	@Test
	public void aFailedConfigurationRequestLeavesTheSdkValidWithoutPings() throws Exception {
		// An app id the server does not know and an unreachable port both end in error code 9 with
		// the SDK still valid, and neither sends a ping afterwards.
		for (String address : new String[] { server.address() + "/config", "http://127.0.0.1:1/config" }) {
			AppSdk sdk = new AppSdk(RuntimeEnvironment.getApplication(),
					new JSONObject().put("appid", "PUNKNOWN1-0000-0000-0000-000000000000").put("nol_configURL", address), null);
			AppSdkTest.await(() -> sdk.getLastError().contains("\"code\":9"));
			assertTrue(sdk.isValid());
			sdk.play(new JSONObject());
			sdk.loadMetadata(content("v1"));
			sdk.setPlayheadPosition(0);
		}
		Thread.sleep(200);
		assertTrue(server.pings().isEmpty());
	}

	@Test
	public void contentAdAndStaticMetadataSendTheirPings() throws Exception {
		AppSdk sdk = start(AppSdkTest.APP_ID);
		sdk.play(new JSONObject());
		sdk.loadMetadata(content("v1"));
		// A content ping leaves pos, rnd and uid empty.
		assertEquals("/ping?event=content&ac=content&type=content&asset=v1&title=News+%26+more&length=600&pos=&rnd=&uid=&app="
				+ AppSdkTest.APP_ID, pings(1).get(0));
		sdk.loadMetadata(new JSONObject().put("type", "midroll").put("assetid", "ad-7"));
		assertTrue(pings(2).get(1).startsWith("/ping?event=ad&ac=ad&"));
		sdk.loadMetadata(new JSONObject().put("type", "static").put("assetid", "page-1"));
		assertTrue(pings(3).get(2).startsWith("/ping?event=ad&ac=static&"));
		// An unknown type sends nothing, so the count stays at three.
		sdk.loadMetadata(new JSONObject().put("type", "unknown"));
		pings(3);
	}

	@Test
	public void startPingsFollowThePlayheadRules() throws Exception {
		AppSdk sdk = start(AppSdkTest.APP_ID);
		sdk.loadMetadata(content("v1"));
		// Neither -1 nor 86401 gives a start, so only the content ping has been sent.
		sdk.setPlayheadPosition(-1);
		sdk.setPlayheadPosition(86401);
		pings(1);
		sdk.setPlayheadPosition(5);
		String start = pings(2).get(1);
		assertTrue(start, start.matches("/ping\\?event=start&.*&pos=5&rnd=[0-9]+&uid=" + sdk.getDeviceId() + "&.*"));
		sdk.setPlayheadPosition(6);
		pings(2);
		sdk.userOptOut("nielsenappsdk://1");
		sdk.setPlayheadPosition(1);
		// While opted out, the next playhead sends a start carrying pos=0 and uid=optout.
		assertTrue(pings(3).get(2).contains("&pos=0&") && pings(3).get(2).contains("&uid=optout&"));
		sdk.userOptOut("nielsenappsdk://0");
		sdk.setPlayheadPosition(30);
		// Neither the playhead of 30 after opting back in nor the one after stop adds a ping.
		sdk.stop();
		sdk.setPlayheadPosition(0);
		pings(3);
	}

	@Test
	public void rulesAndAppDisableStopThePings() throws Exception {
		AppSdk sdk = start(AppSdkTest.APP_ID);
		ConfigSection section = new ConfigSection(sdk.getCore().getAppConfig().getConfigSection());
		section.store(new JSONObject().put("disabled", "true"));
		// Running the onLoadMetadata rules on a stored disabled value of true sets nol_disabled.
		section.runRules(section.getRules("onLoadMetadata"), null, true);
		assertTrue(section.isFlagSet("nol_disabled"));

		// Metadata carrying disabled true sends neither its content ping nor a start. The next
		// metadata, with false, sends v2's ping.
		sdk.loadMetadata(content("v1").put("disabled", "true"));
		sdk.setPlayheadPosition(0);
		sdk.loadMetadata(content("v2").put("disabled", "false"));
		assertTrue(pings(1).get(0).contains("asset=v2"));
		sdk.appDisableApi(true);
		sdk.loadMetadata(content("v3"));
		sdk.setPlayheadPosition(0);
		pings(1);
		// App disable is persisted, so it is switched back off.
		sdk.appDisableApi(false);
	}

	@Test
	public void id3EndAndStopReachTheProcessorsAsTheirTypes() throws Exception {
		AppSdk sdk = start(AppSdkTest.APP_ID);
		List<Integer> types = new ArrayList<Integer>();
		// A processor of type 99, appended after the configured ones, records the type of every
		// data item it receives.
		sdk.getCore().processors.add(new AppVriVideoStartProcessor(99, new ConfigSection(), null, null, sdk.getCore()) {
			@Override
			boolean execute(ProcessorData data) {
				types.add(data.getType());
				return false;
			}
		});
		sdk.sendID3("www.example.invalid/id3");
		sdk.end();
		sdk.stop();
		// ID3, end and stop arrive in that order as types 6, 3 and 2.
		assertEquals("[6, 3, 2]", types.toString());
	}
}
