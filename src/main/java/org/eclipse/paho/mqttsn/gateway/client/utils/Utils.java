package org.eclipse.paho.mqttsn.gateway.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
	/** Whether the device has a connected network. */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
		return null != info && info.isConnected();
	}
}
