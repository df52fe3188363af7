/*
 * Two static helpers that tolerate null: each returns false or null instead of throwing when a
 * service, a result or a record is missing.
 */
package org.eclipse.paho.mqttsn.gateway.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelUuid;

import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class Utils {
	/** Whether the device has a connected network. */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and the absence of an active network both end in false
		// rather than an exception.
		NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
		return null != info && info.isConnected();
	}

	/** The service data that a scan result carries for the service, or null. */
	public static byte[] getServiceData(ScanResult result, UUID serviceUuid) {
		ScanRecord record = null == result ? null : result.getScanRecord();
		// The UUID is wrapped in a ParcelUuid because the scan record keys its service data that
		// way. A null result or record also gives null.
		return null == record ? null : record.getServiceData(new ParcelUuid(serviceUuid));
	}
}
