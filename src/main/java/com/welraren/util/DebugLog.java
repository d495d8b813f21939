/*
 * Logs at error level behind a fixed marker prefix, only while DEBUG is true.
 */
package com.welraren.util;

import android.util.Log;

public class DebugLog
{
	private static boolean DEBUG = true;
	
	public static void logMarked(String tag, String msg)
	{
		if(DEBUG)
			Log.e(tag, "@@======@@" + msg);
	}

}
