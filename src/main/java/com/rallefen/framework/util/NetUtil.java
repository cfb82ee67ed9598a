/*
 * Answers connectivity questions through the ConnectivityManager of the application-wide context.
 */
package com.rallefen.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallefen.framework.app.PDWApplicationBase;

/**
 * 网络状态
 */
public class NetUtil {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		// A null active network means no connection at all; a network that exists but is still
		// connecting also counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否连着 wifi
	 */
	public static boolean isWifiAvailable() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True only when Wi-Fi itself is connected, regardless of which network is active.
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) PDWApplicationBase.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
