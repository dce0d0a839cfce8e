/*
 * Static network helpers that look up ConnectivityManager or WifiManager afresh from the given
 * Context on every call, report whether any network or WIFI is connected, format the WIFI IPv4
 * address and create a WIFI lock.
 */
package net.zenlavio.mypod.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class ConnectivityUtil {

	public static boolean isNetworkAvailable(Context c)
	{
		NetworkInfo info = getConnectivityManager(c).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable(Context c)
	{
		NetworkInfo info = getConnectivityManager(c).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * The device's WIFI address as a dotted string, or null when WIFI has no address.
	 */
	public static String getWIFIIP(Context c)
	{
		int ip = getWifiManager(c).getConnectionInfo().getIpAddress();
		if (ip == 0)
			return null;
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public static WifiManager.WifiLock obtainLock(Context c)
	{
		// The lock is returned unheld, so callers acquire it and release it themselves.
		return getWifiManager(c).createWifiLock(WifiManager.WIFI_MODE_FULL, "MyPOD");
	}

	private static ConnectivityManager getConnectivityManager(Context c)
	{
		return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static WifiManager getWifiManager(Context c)
	{
		return (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
