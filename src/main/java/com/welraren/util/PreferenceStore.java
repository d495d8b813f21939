/*
 * Reads and writes typed values in the app's default shared preferences, storing objects as Gson
 * JSON strings. The getters return 0, false or an empty string for missing keys. The put methods
 * reject null arguments and then write with apply.
 */
package com.welraren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore
{
	private SharedPreferences preferences;
	private String defaultString = "";

	public PreferenceStore(Context context)
	{
		try
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	// 获取值
	public int getInt(String key)
	{
		int value = 0;
		try
		{
			value = preferences.getInt(key, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}
	
	public float getFloat(String key)
	{
		float value = 0f;
		// Unlike getInt, this has no try block, so a key holding a non-float value throws
		// ClassCastException.
		value = preferences.getFloat(key, 0);
		return value;
	}

	public String getString(String key)
	{
		return preferences.getString(key, defaultString);
	}
	
	public boolean getBoolean(String key)
	{
		return preferences.getBoolean(key, false);
	}
	
	public Object getObject(String key, Class<?> type)
	{
		String serialized = getString(key);
		com.google.gson.Gson gson = new com.google.gson.Gson();
		Object obj = gson.fromJson(serialized, type);
		// When Gson yields null, this throws instead of returning null. SerialSettings.load
		// catches the exception and falls back to defaults.
		if (obj == null)
			throw new NullPointerException();
		return obj;
	}
	
	// 保存值
	public void putInt2(String key, int value)
	{
		requireNonNullKey(key);
		// apply updates the in-memory value at once and writes it to disk in the background.
		preferences.edit().putInt(key, value).apply();
	}
	
	public void putFloat2(String key, float value)
	{
		requireNonNullKey(key);
		preferences.edit().putFloat(key, value).apply();
	}

	public void putString2(String key, String value)
	{
		requireNonNullKey(key);
		requireNonNullValue(value);
		preferences.edit().putString(key, value).apply();
	}

	public void putBoolean2(String key, boolean value)
	{
		requireNonNullKey(key);
		preferences.edit().putBoolean(key, value).apply();
	}

	public void putObject(String key, Object obj)
	{
		requireNonNullKey(key);
		com.google.gson.Gson gson = new com.google.gson.Gson();
		putString2(key, gson.toJson(obj));
	}
	
	public void requireNonNullKey(String key)
	{
		if (key == null)
			throw new NullPointerException();
	}

	public void requireNonNullValue(String value)
	{
		if (value == null)
			throw new NullPointerException();
	}
}
