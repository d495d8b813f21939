/*
 * Thin wrappers over android.util.Log that print only while AppConfig.debug is on. infoApp uses a
 * fixed tag instead of one from the caller.
 */
package com.welraren.util;

import android.util.Log;

import com.welraren.AppConfig;

public class LogUtil
{
	public static void infoApp(String msg)
	{
		if(AppConfig.debug)
			Log.i("MyMap", msg);
	}
	
	public static void debug(String tag, String msg)
	{
		if(AppConfig.debug)
			Log.d(tag, msg);
	}
	
	public static void error(String tag, String msg)
	{
		if(AppConfig.debug)
			Log.e(tag, msg);
	}
	
	public static void errorWithThrowable(String tag, String msg, Throwable ex)
	{
		if(AppConfig.debug)
			Log.e(tag, msg, ex);			
	}
	
	public static void info(String tag, String msg)
	{
		if(AppConfig.debug)
			Log.i(tag, msg);
	}
	
	public static void verbose(String tag, String msg)
	{
		if(AppConfig.debug)
			Log.v(tag, msg);
	}
}
