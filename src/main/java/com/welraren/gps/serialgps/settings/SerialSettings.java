/*
 * Holds the serial link choices, which are a baud-rate index into the baudrates_value string array
 * and a mode number. It saves them as JSON under a key prefixed by the app version, so a different
 * version reads from a different key. load falls back to a fresh default object when nothing is
 * stored or reading fails.
 */
package com.welraren.gps.serialgps.settings;

import android.content.Context;

import com.welraren.AppConfig;
import com.welraren.MyApp;
import com.welraren.R;

public class SerialSettings
{
	private static final String KEY = AppConfig.version + "com_settings";

	int baudRateIndex = 16;
	int mode = 0;

	public void save()
	{
		MyApp.getPrefs().putObject(KEY, this);
	}

	public int getBaudRateIndex()
	{
		return baudRateIndex;
	}

	public boolean setBaudRateIndex(int baudRateIndex)
	{
		if (this.baudRateIndex != baudRateIndex)
		{
			this.baudRateIndex = baudRateIndex;
			return true;
		}

		return false;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public boolean setMode(int mode)
	{
		if(this.mode != mode)
		{
			this.mode = mode;
			return true;
		}
		
		return false;
	}

	public String getBaudRate()
	{
		Context ctx = MyApp.getContext();
		String[] baudrates = ctx.getResources().getStringArray(R.array.baudrates_value);
		// The stored index must fall inside the resource array, or this throws.
		return baudrates[baudRateIndex];
	}

	public static SerialSettings load()
	{
		SerialSettings settings = null;
		try
		{
			Object obj = MyApp.getPrefs().getObject(KEY, SerialSettings.class);
			if (obj == null)
			{
				settings = new SerialSettings();
			}
			else
			{
				settings = (SerialSettings) obj;
			}
		}
		catch (Exception e)
		{
			settings = new SerialSettings();
		}

		return settings;
	}
}
