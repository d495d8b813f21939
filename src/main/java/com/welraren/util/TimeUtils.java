/*
 * Makes unique ids from the clock, and formats or converts date text in the patterns the screens
 * and save_time use. Every format call builds its own SimpleDateFormat, so the static methods
 * share none across threads, and it uses the device's default locale and time zone.
 */
package com.welraren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils
{
	/** Date shown on the report screen. */
	public static final String DATE_FORMAT = "MM/dd/yyyy";
	/** Date as the task list's date picker writes it ("%02d/%02d/%d" month/day/year). */
	public static final String DISPLAY_FORMAT = "MM/dd/yyyy";
	/** Date part of save_time, so the text compares with save_time ("yyyy-MM-dd HH:mm:ss"). */
	public static final String STORAGE_FORMAT = "yyyy-MM-dd";
	/** Pattern of save_time. */
	public static final String SOURCE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_PATTERN = "HH:mm";
	public static final String DATE_PATTERN = "MM/dd/yyyy";

	/**
	 * Shared by all callers through the synchronized method. It is held only in memory, so the
	 * no-repeat rule holds within one run of the process.
	 */
	private static long lastId = 0;

	/**
	 * Local id made from the current time in milliseconds. A call in the same millisecond as
	 * the previous one gets the next number, so two ids never repeat.
	 */
	public static synchronized String getCurrentTime()
	{
		long id = System.currentTimeMillis();
		// Two calls in millisecond 1000 give "1000" and "1001"; a clock set back also continues
		// from lastId + 1.
		if (id <= lastId)
			id = lastId + 1;
		lastId = id;
		return String.valueOf(id);
	}

	public static String getTimeStamp()
	{
		return getCurrentTime();
	}

	public static String getTimestamp()
	{
		return getCurrentTime();
	}

	public static String timestamp()
	{
		return getCurrentTime();
	}

	/**
	 * Now, in the pattern of save_time.
	 */
	public static String getDateTime()
	{
		return new SimpleDateFormat(SOURCE_PATTERN).format(new Date());
	}

	public static String getCreationDateTime()
	{
		return getDateTime();
	}

	public static String getSavedTime()
	{
		return getDateTime();
	}

	/**
	 * Text that does not match fromPattern is returned as it is.
	 */
	public static String convertFormat(String fromPattern, String toPattern, String value)
	{
		try
		{
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing, and text after the matched pattern is ignored.
			return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(value));
		}
		catch (ParseException e)
		{
			return value;
		}
	}

	public static String formatTime(String fromPattern, String toPattern, String value)
	{
		return convertFormat(fromPattern, toPattern, value);
	}
}
