package com.welraren.util;

import com.welraren.MyApp;

public class UnitFormatter
{
	/**
	 * Seconds are shown as mm:ss under an hour, otherwise as h:mm:ss. For example, 125 gives
	 * "02:05" and 3725 gives "1:02:05".
	 */
	public static String formatDuration(int duration)
	{
		int hour = duration / 3600;
		int min = duration % 3600 / 60;
		int sec = duration % 60;
		
		if(hour == 0)
			return String.format("%02d:%02d", min, sec);
		
		return String.format("%d:%02d:%02d", hour, min, sec);
	}
	
	/**
	 * Input is km/h. When isMetric is false it is converted at 0.621371, so 100 gives "62.1mph".
	 * The unit is appended with no space.
	 */
	public static String formatSpeed(double speed, boolean shouldAbbr)
	{
		String amount = "";
		String abbr = "";
		
		double ratio = 1;
		if(MyApp.getSettings().isMetric())
		{
			ratio = 1;
			abbr = "Km/h";
		}
		else
		{
			ratio = 0.621371;
			abbr = "mph";
		}
		if(shouldAbbr)
		{
			amount = String.format("%.1f"+abbr, speed * ratio);
		}
		else
			amount = String.format("%.1f", speed * ratio);
		
		return amount;
	}
	
	public static String speedUnit()
	{
		return MyApp.getSettings().isMetric()?"Km/h":"mph";
	}
	
	public static String areaSpeedUnit()
	{
		return MyApp.getSettings().isMetric()?"ha/h":"ac/h";
	}
	
	public static String formatArea(double area, boolean shouldAbbr)
	{
		String amount = "";
		if(MyApp.getSettings().isMetric())
		{
			String abbr = shouldAbbr ? "ha":"";
			amount = formatOneDecimal(area) + abbr;
		}
		else
		{
			String abbr = shouldAbbr ? "ac":"";
			// Input is hectares, and 1 ha equals 2.47105 ac.
			amount = formatOneDecimal(area * 2.47105) + abbr;
		}
		
		return amount;
	}
	
	public static String areaUnit()
	{
		return MyApp.getSettings().isMetric()?"ha":"ac";
	}
	
	/**
	 * Input is metres. The output switches to Km above 1000 m and to mile above 5280 ft.
	 */
	public static String formatDistance(double distance)
	{
		String amount = "";
		if (MyApp.getSettings().isMetric())
		{
			amount = distance > 1000 ? (formatOneDecimal(distance / 1000) + "Km") : (formatOneDecimal(distance) + "m");
		}
		else
		{
			double inUnit = distance * 3.28084;
			amount = inUnit >5280 ? (formatOneDecimal(inUnit / 5280) + "mile") : (formatOneDecimal(inUnit) + "ft");
		}

		return amount;
	}
	
	private static String formatOneDecimal(double decimal)
	{
		// Truncates rather than rounds, so 2.99 gives "2.9" and -1.05 gives "-1.1". The 1e-9 keeps a
		// value such as 2.3, whose tenfold lands just below 23, at "2.3". The separator follows the
		// default locale.
		return String.format("%.1f", Math.floor(decimal*10 + 1e-9) / 10);
	}
}
