/*
 * Small static helpers for connectivity, the server's id lists and short toasts, all sharing one
 * context set by the constructor.
 */
package com.welraren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * MyApp creates one instance at start; it keeps the application context for the static methods.
 */
public class NetworkUtils
{
	/**
	 * Null until the constructor runs, and the methods that use it throw a NullPointerException
	 * until then.
	 */
	private static Context context;

	public NetworkUtils(Context context)
	{
		NetworkUtils.context = context;
	}

	public static boolean isNetworkAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isOnline()
	{
		return isNetworkAvailable();
	}

	/**
	 * Makes "u1,u2," the id list the server reads, "u1,u2". The form entity URL-encodes the value
	 * itself, so it is not encoded here.
	 */
	public static String encode(String ids)
	{
		return removeLastChar(ids);
	}

	/**
	 * "uid1,uid2," gives "uid1,uid2".
	 */
	public static String removeLastChar(String str)
	{
		// Drops the last character whatever it is. An empty string throws
		// StringIndexOutOfBoundsException, so callers pass a list that ends in a comma.
		return str.substring(0, str.length() - 1);
	}

	public static void showToast(String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
