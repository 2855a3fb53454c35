package com.calrovio.epub.reader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through ConnectivityManager. Each returns false when the service or the
 * network is missing.
 */
public class NetworkUtil
{
	private static ConnectivityManager getManager(Context context)
	{
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when there is an active network that is available (it may still be connecting).
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = getManager(context);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = getManager(context);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when a Wi-Fi network is connected.
	 */
	public static boolean isWifiAvailable(Context context)
	{
		return isTypeConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * True when a mobile data network is connected.
	 */
	public static boolean isMobileAvailable(Context context)
	{
		return isTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isTypeConnected(Context context, int type)
	{
		ConnectivityManager cm = getManager(context);
		if (cm == null) return false;
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}
}
