/*
 * Tests AppSdk under Robolectric: what a valid or invalid configuration creates, and which values
 * persist in shared preferences between instances. It also covers how debug levels, opt-out and
 * app-disable behave, and how broadcasts, stop, suspend and close change an instance. Several
 * tests build a second AppSdk so that it reads what the first stored. Tests that change the static
 * debug level set it back to E at the end.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import java.nio.file.Paths;

import measurement.MeasurementServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppSdkTest {
	static final String APP_ID = "PABCDEFGH-1234-ABCD-1234-ABCDEFGHIJKL";

	final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Carries no nol_configURL; tests that need the server add one.
	 */
	static JSONObject config() throws Exception {
		return new JSONObject().put("appid", APP_ID).put("nol_optoutURL", "https://optout.example.invalid/page");
	}

	static MeasurementServer server() throws Exception {
		return new MeasurementServer(0, Paths.get("stubs/measurement/config.json"));
	}

	/**
	 * Polls every 10 ms for up to 200 tries, about two seconds, then asserts the condition once
	 * more so that a timeout fails the test.
	 */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	String pref(String key) {
		// Reads the preferences file the SDK writes to, giving null for keys it never stored.
		return context.getSharedPreferences("com.torvetia.app.sdk", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void startRegistersReceiversNotifiesTheAppAndRunsTheInitTask() throws Exception {
		MeasurementServer server = server();
		List<String> events = new ArrayList<String>();
		AppSdk sdk = new AppSdk(context, config().put("nol_configURL", server.address() + "/config"),
				(code, description) -> events.add(code + " " + description));
		assertTrue(sdk.isValid());
		// Exactly one notification, code 0, has arrived by the time the constructor returns.
		assertEquals("[0 App SDK was successfully initiated]", events.toString());
		assertTrue(sdk.getLastEvent().contains("App SDK was successfully initiated"));
		for (String action : new String[] { "android.media.VOLUME_CHANGED_ACTION", PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED, Intent.ACTION_TIME_CHANGED })
			assertFalse(action, shadowOf(context).getReceiversForIntent(new Intent(action)).isEmpty());
		assertNotNull(AppSdk.getLifeCycleNotifier());
		// The opt-out URL switches to the server's /optout once the fetched configuration is
		// applied.
		await(() -> sdk.userOptOutURLString().equals(server.address() + "/optout"));
		server.stop();
	}

	@Test
	public void aMissingConfigOrContextCreatesNothing() throws Exception {
		// A null or empty JSON config, an empty string, a null context and a config without appid
		// each give an invalid SDK with no tracker.
		for (AppSdk sdk : new AppSdk[] { new AppSdk(context, (JSONObject) null, null), new AppSdk(context, new JSONObject(), null),
				new AppSdk(context, "", null), new AppSdk(null, config(), null), new AppSdk(context, new JSONObject().put("nol_devDebug", "DEBUG"), null) }) {
			assertFalse(sdk.isValid());
			assertNull(sdk.getTracker());
		}
		// None of them registered the time-changed receiver that a valid start adds.
		assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_TIME_CHANGED)).isEmpty());
	}

	@Test
	public void identitiesAreKeptAcrossRunsAndErrorsAreKept() throws Exception {
		AppSdk first = new AppSdk(context, config(), null);
		String deviceId = first.getDeviceId();
		// The device id is 36 characters and the demographic id 64. The device id survives close
		// and is read back by the next instance.
		assertEquals(36, deviceId.length());
		assertEquals(deviceId, first.getNielsenId());
		assertEquals(64, first.getDemographicId().length());
		first.close();
		AppSdk second = new AppSdk(context, config(), null);
		assertEquals(deviceId, second.getDeviceId());
		assertEquals(Logger.getMeterVersion() + "o", AppSdk.getMeterVersion());

		assertEquals("", second.getLastError());
		second.sendID3("");
		// An empty ID3 string records error code 8 as JSON in getLastError.
		assertEquals(8, new JSONObject(second.getLastError()).getInt("code"));
	}

	@Test
	public void debugLevelsDecideWhatIsLogged() throws Exception {
		AppSdk.setDebug('W');
		assertTrue(AppSdk.isLogLevelEnabled('E') && AppSdk.isLogLevelEnabled('W'));
		assertFalse(AppSdk.isLogLevelEnabled('I') || AppSdk.isLogLevelEnabled('D'));
		AppSdk.setDebug('N');
		assertFalse(AppSdk.isLogLevelEnabled('E'));
		// A nol_devDebug of DEBUG in the config raises the static level to D, which lets the Core
		// started line reach the log.
		new AppSdk(context, config().put("nol_devDebug", "DEBUG"), null);
		assertTrue(AppSdk.isLogLevelEnabled('D'));
		assertTrue(ShadowLog.getLogsForTag("AcmeAPPSDK").stream().anyMatch(l -> l.msg.startsWith("Core started")));
		AppSdk.setDebug('E');
	}

	@Test
	public void userOptOutFollowsTheUrlAndIsAnsweredOnAndOffTheMainThread() throws Exception {
		AppSdk sdk = new AppSdk(context, config(), null);
		assertTrue(sdk.userOptOut("nielsenappsdk://1"));
		assertTrue(sdk.getOptOutStatus());
		AtomicBoolean offMain = new AtomicBoolean();
		Thread worker = new Thread(() -> offMain.set(sdk.getOptOutStatus()));
		worker.start();
		worker.join();
		assertTrue(offMain.get());
		// A new instance sees the opt-out because the status is persisted.
		assertTrue(new AppSdk(context, config(), null).getCore().isOptedOut());

		assertTrue(sdk.userOptOut("nielsenappsdk://0"));
		assertFalse(sdk.getOptOutStatus());
		// Only the 0 and 1 forms are accepted. Any other URL returns false, and the last error
		// then holds code 18.
		assertFalse(sdk.userOptOut("nielsenappsdk://2"));
		assertFalse(sdk.userOptOut("https://optout.example.invalid/page"));
		assertFalse(sdk.userOptOut(""));
		assertEquals(18, new JSONObject(sdk.getLastError()).getInt("code"));
	}

	@Test
	public void appDisableIsReportedAndKept() throws Exception {
		AppSdk sdk = new AppSdk(context, config(), null);
		assertFalse(sdk.getAppDisable());
		sdk.appDisableApi(true);
		assertTrue(sdk.getAppDisable());
		// The flag is persisted, so a new instance starts disabled.
		assertTrue(new AppSdk(context, config(), null).getAppDisable());
		sdk.appDisableApi(false);
		assertFalse(sdk.getAppDisable());
	}

	@Test
	public void receiversTellTheCoreAndLaunchMeasurementNeedsNoCore() throws Exception {
		AppSdk.setDebug('I');
		AppSdk sdk = new AppSdk(context, config(), null);
		Logger core = sdk.getCore();
		shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(0);
		context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
		context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
		context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		// Broadcasts are delivered only when the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(core.isMuted());
		assertTrue(core.isDeviceIdle());
		assertTrue(ShadowLog.getLogsForTag("AcmeAPPSDK").stream().anyMatch(l -> l.msg.equals("Device time changed")));
		AppSdk.setDebug('E');

		// An SDK with an empty config is invalid, yet background and foreground still write
		// sdk_appState.
		AppSdk invalid = new AppSdk(context, new JSONObject(), null);
		invalid.appInBackground(context);
		assertEquals("background", pref("sdk_appState"));
		invalid.appInForeground(context);
		assertEquals("foreground", pref("sdk_appState"));
	}

	@Test
	public void stopAndSuspendDropTheCoreWhenTheSessionEnds() throws Exception {
		AppSdk sdk = new AppSdk(context, config(), null);
		sdk.stop();
		sdk.suspend();
		// While the app is enabled, stop and suspend keep the core; once it is disabled, stop
		// drops it.
		assertTrue(sdk.isValid());
		sdk.appDisableApi(true);
		sdk.stop();
		assertFalse(sdk.isValid());

		AppSdk suspended = new AppSdk(context, config(), null);
		// This instance reads the app-disable flag stored above, so suspend alone drops its core.
		suspended.suspend();
		assertFalse(suspended.isValid());
	}

	@Test
	public void instanceNumbersAreHeldUntilClose() throws Exception {
		AppSdk first = new AppSdk(context, config(), null);
		AppSdk second = new AppSdk(context, config(), null);
		assertEquals(1, first.getCore().getDemographicInfo().getInstanceNumber());
		assertEquals(2, second.getCore().getDemographicInfo().getInstanceNumber());
		first.close();
		// close releases number 1 in the preferences asynchronously while number 2 stays taken, so
		// the next instance reuses 1.
		await(() -> "false".equals(pref(APP_ID + "_sdk_curInstanceNumber_1")));
		assertEquals("true", pref(APP_ID + "_sdk_curInstanceNumber_2"));
		await(() -> !first.isValid());
		assertEquals(1, new AppSdk(context, config(), null).getCore().getDemographicInfo().getInstanceNumber());
		// Two time-changed receivers remain, from the second and third instances, so the first
		// one's was unregistered.
		assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_TIME_CHANGED)).size() == 2);
	}

	@Test
	public void catLoggingFromTheConfigurationSwitchesTheTracer() throws Exception {
		AppSdk sdk = new AppSdk(context, config(), null);
		// Loading nol_catLogging false into the configuration removes the tracker entirely.
		// Starting with false gives an inactive tracker, which a later load of true activates.
		assertTrue(sdk.getTracker().isActive());
		sdk.getCore().getAppConfig().load(new JSONObject().put("nol_catLogging", "false"));
		assertNull(sdk.getTracker());

		AppSdk quiet = new AppSdk(context, config().put("nol_catLogging", "false"), null);
		assertFalse(quiet.getTracker().isActive());
		quiet.getCore().getAppConfig().load(new JSONObject().put("nol_catLogging", "true"));
		assertTrue(quiet.getTracker().isActive());
	}
}
