/*
 * Holds the gateway configuration in static fields that start at the defaults below.
 * initFromConfig overlays them from a JSON object, one key at a time. readGatewayConfigParams
 * writes most of them back out under the same keys, and configFinder sets only the finder fields.
 * Those three methods are synchronized on the class, while the getters and setters read and write
 * the fields without locking.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway's configuration, from the host app's JSON (its keys are listed in the README). Certificates and
 * the key are PEM text; periods and durations are in seconds.
 */
public class GWParameters {
	/**
	 * These defaults hold until initFromConfig replaces them. The certificates, key, will topic,
	 * will message and gatewayAddress start null.
	 */
	private static String gwId = "";
	private static String brokerURL = "";
	private static int brokerTcpPort = 8883;
	private static int udpPort = 20000;
	private static int keepAlivePeriod = 60;
	private static int reconnectPeriod = 30;
	private static int uploadPeriod = 3600;
	private static String userName = "";
	private static String password = "";
	private static byte[] cert;
	private static byte[] clientCert;
	private static byte[] key;
	private static int willQoS = 2;
	private static String willTopic;
	private static byte[] willMessage;
	private static int renewWindow = 30;
	private static String householdId = "";
	private static String snUuidFilter = "";
	private static int meshAddress = 1;
	private static String networkKey = "";
	private static MeshDevice[] deviceList = new MeshDevice[0];
	private static int btScanOnDuration = 10;
	private static int btScanOffDuration = 5;
	private static int forwarderTimeout = 30;
	private static int minMqttsLength = 2;
	private static int maxMqttsLength = 256;
	/**
	 * GatewayLogger compares this against Android priorities. 4 is Log.INFO, so by default INFO,
	 * WARN and ERROR lines are broadcast.
	 */
	private static int logLevel = 4;
	private static String finderImei = "";
	private static boolean finderEnabled = false;
	/**
	 * Becomes true on the first initFromConfig call and is never reset.
	 */
	private static boolean customConfig = false;
	private static GatewayAddress gatewayAddress;

	/** Applies a configuration; keys it lacks keep their values. The event log goes to "logFolder", else the app's files. */
	public static synchronized void initFromConfig(Context context, JSONObject config) {
		// Each opt call falls back to the current value. A missing key therefore leaves that
		// setting unchanged, and a later call changes only the keys it holds.
		gwId = config.optString("gwId", gwId);
		brokerURL = config.optString("brokerURL", brokerURL);
		brokerTcpPort = config.optInt("brokerPort", brokerTcpPort);
		udpPort = config.optInt("udpPort", udpPort);
		keepAlivePeriod = config.optInt("keepAlive", keepAlivePeriod);
		reconnectPeriod = config.optInt("reconnectPeriod", reconnectPeriod);
		uploadPeriod = config.optInt("uploadPeriod", uploadPeriod);
		userName = config.optString("userName", userName);
		password = config.optString("password", password);
		cert = bytes(config, "caCert", cert);
		clientCert = bytes(config, "clientCert", clientCert);
		key = bytes(config, "clientKey", key);
		willQoS = config.optInt("willQoS", willQoS);
		renewWindow = config.optInt("renewWindow", renewWindow);
		householdId = config.optString("householdId", householdId);
		snUuidFilter = config.optString("snUuidFilter", snUuidFilter);
		meshAddress = config.optInt("meshAddress", meshAddress);
		networkKey = config.optString("networkKey", networkKey);
		btScanOnDuration = config.optInt("btScanOn", btScanOnDuration);
		btScanOffDuration = config.optInt("btScanOff", btScanOffDuration);
		forwarderTimeout = config.optInt("forwarderTimeout", forwarderTimeout);
		minMqttsLength = config.optInt("minMqttsLength", minMqttsLength);
		maxMqttsLength = config.optInt("maxMqttsLength", maxMqttsLength);
		logLevel = config.optInt("logLevel", logLevel);
		// A present "devices" array replaces the whole list. Each element must be an object; a
		// missing imei becomes an empty string and a missing address becomes 0.
		JSONArray devices = config.optJSONArray("devices");
		if (null != devices) {
			deviceList = new MeshDevice[devices.length()];
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				deviceList[i] = new MeshDevice(device.optString("imei"), device.optInt("address"));
			}
		}
		// This runs on every call, so a config without "logFolder" points the event log back at
		// the app's files directory.
		GatewayLogger.setLogFilePath(config.optString("logFolder", context.getFilesDir().getAbsolutePath()));
		customConfig = true;
	}

	private static byte[] bytes(JSONObject config, String name, byte[] current) {
		// Stores the UTF-8 bytes of the key's string value. When the key is missing it keeps
		// current, which may be null.
		return config.has(name) ? config.optString(name).getBytes(StandardCharsets.UTF_8) : current;
	}

	/** Writes the configuration under the keys initFromConfig reads (the client key left out). */
	public static synchronized void readGatewayConfigParams(JSONObject out) {
		try {
			// The password and client key are never written, and the certificates only when they
			// are set. A JSONException from put is logged rather than thrown, which can leave out
			// partly filled.
			out.put("gwId", gwId).put("brokerURL", brokerURL).put("brokerPort", brokerTcpPort).put("udpPort", udpPort)
				.put("keepAlive", keepAlivePeriod).put("reconnectPeriod", reconnectPeriod).put("uploadPeriod", uploadPeriod)
				.put("userName", userName).put("willQoS", willQoS).put("renewWindow", renewWindow)
				.put("householdId", householdId).put("snUuidFilter", snUuidFilter).put("meshAddress", meshAddress)
				.put("btScanOn", btScanOnDuration).put("btScanOff", btScanOffDuration).put("forwarderTimeout", forwarderTimeout)
				.put("minMqttsLength", minMqttsLength).put("maxMqttsLength", maxMqttsLength).put("logLevel", logLevel)
				.put("logFolder", GatewayLogger.getLogFilePath()).put("finderImei", finderImei).put("finderEnabled", finderEnabled);
			if (null != cert)
				out.put("caCert", new String(cert, StandardCharsets.UTF_8));
			if (null != clientCert)
				out.put("clientCert", new String(clientCert, StandardCharsets.UTF_8));
		} catch (Exception e) {
			GatewayLogger.log(Log.ERROR, "GWParameters: " + e);
		}
	}

	/** Applies the finder configuration: "finderImei" (required) and "finderEnabled". */
	public static synchronized boolean configFinder(Context context, JSONObject config) {
		// Without "finderImei", nothing changes and false is returned. "finderEnabled" falls back
		// to its current value.
		if (!config.has("finderImei"))
			return false;
		finderImei = config.optString("finderImei");
		finderEnabled = config.optBoolean("finderEnabled", finderEnabled);
		return true;
	}

	public static String getFinderImei() { return finderImei; }
	public static boolean isFinderEnabled() { return finderEnabled; }
	public static String getGwId() { return gwId; }
	public static String getBrokerURL() { return brokerURL; }
	public static int getBrokerTcpPort() { return brokerTcpPort; }
	public static int getUdpPort() { return udpPort; }
	public static int getKeepAlivePeriod() { return keepAlivePeriod; }
	public static int getReconnectPeriod() { return reconnectPeriod; }
	public static int getUploadPeriod() { return uploadPeriod; }
	public static String getUserName() { return userName; }
	public static String getPassword() { return password; }
	public static byte[] getCert() { return cert; }
	public static byte[] getClientCert() { return clientCert; }
	public static void setClientCert(byte[] certificate) { clientCert = certificate; }
	public static byte[] getKey() { return key; }
	public static int getWillQoS() { return willQoS; }
	public static String getWillTopic() { return willTopic; }
	public static void setWillTopic(String topic) { willTopic = topic; }
	public static byte[] getWillMessage() { return willMessage; }
	public static void setWillMessage(byte[] message) { willMessage = message; }
	public static int getRenewWindow() { return renewWindow; }
	public static void setRenewWindow(int days) { renewWindow = days; }
	public static String gethouseholdId() { return householdId; }
	public static String getSnUuidFilter() { return snUuidFilter; }
	public static int getMeshAddress() { return meshAddress; }
	public static String getNetworkKey() { return networkKey; }
	/**
	 * Returns the stored array itself, so every caller shares it.
	 */
	public static MeshDevice[] getDeviceList() { return deviceList; }
	public static int getBtScanOnDuration() { return btScanOnDuration; }
	public static int getBtScanOffDuration() { return btScanOffDuration; }
	public static int getForwarderTimeout() { return forwarderTimeout; }
	public static int getMinMqttsLength() { return minMqttsLength; }
	public static int getMaxMqttsLength() { return maxMqttsLength; }
	public static int getLogLevel() { return logLevel; }
	public static boolean isCustomConfigAvailable() { return customConfig; }
	/**
	 * Null until setGatewayAddress is called.
	 */
	public static GatewayAddress getGatewayAddress() { return gatewayAddress; }
	public static void setGatewayAddress(GatewayAddress address) { gatewayAddress = address; }
}
