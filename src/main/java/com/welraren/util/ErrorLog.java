/*
 * Reports a tag and message to Crashlytics as a non-fatal exception, only when AppConfig.verbose
 * is on.
 */
package com.welraren.util;

import com.welraren.AppConfig;

public class ErrorLog
{
	public static void logError(String tag, String message)
	{
		if (AppConfig.verbose)
			com.crashlytics.android.Crashlytics.logException(new Throwable("I)" + tag + ": " + message));
	}
}
