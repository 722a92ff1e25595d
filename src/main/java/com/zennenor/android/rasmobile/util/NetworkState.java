/*
 * Every check asks ConnectivityManager for the single active network and compares its type, so at
 * most one of the three answers true at a time.
 */
package com.zennenor.android.rasmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennenor.android.rasmobile.MainApp;

/**
 * Tells which kind of network the device is connected through. Needs MainApp to be initialized.
 */
public class NetworkState {

	public static boolean isWifiConnected() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isEthernetConnected() {
		return isConnected(ConnectivityManager.TYPE_ETHERNET);
	}

	private static boolean isConnected(int type) {
		ConnectivityManager manager = (ConnectivityManager) MainApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one still connecting, counts as not connected for every type.
		return info != null && info.isConnected() && info.getType() == type;
	}
}
