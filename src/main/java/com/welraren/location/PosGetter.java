/*
 * Polls the chosen GPS source (Bluetooth, serial, the platform provider or a demo simulator) and
 * keeps the current position, speed, DOP and satellite counts. tick is the per-poll entry point:
 * demo mode moves the position itself, and the other modes go through updateFromSource, which
 * copies location and quality fields from the source. Each fix is stored in preferences, and those
 * stored values are reloaded whenever no fix is available.
 */
package com.welraren.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.welraren.AppConfig;
import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.AppSettings;
import com.welraren.model.GpsData;
import com.welraren.util.LogUtil;
import com.welraren.util.PreferenceStore;

import java.util.Random;

public class PosGetter
{
	Location location;
	LocationReceiver locationReceiver;
	Context context;
	PreferenceStore prefs;
	private final String tag = "PosGetter";
	
	/**
	 * These are static and shared across instances, and the static getters read them.
	 */
	static double latitude = 0d;
	static double longitude = 0d;
	static double speed;
	/**
	 * Starts at latitude's 0, and later code takes 0 to mean there is no previous point.
	 */
	static double prevLatitude = latitude;
	static double prevLongitude = longitude;
	
	final int MODE_STRAIGHT = 0;
	final int MODE_RANDOM = 1;
	final int MODE_NONE = -1;
	
	String dop = "";
	/**
	 * 0 after a fix was read and -1 when none was.
	 */
	int fixStatus;
	int satellitesInView = 0;
	int satellitesUsed = 0;
	double reserved = 0d;
	Handler handler = new Handler();
	
	public PosGetter(Context context)
	{
		this.context = context;
		locationReceiver = new LocationReceiver(context);
		prefs = new PreferenceStore(context);
	}

	public boolean fetchLocation()
	{
		// Also registers the platform listener. With no fix, this falls back to the stored
		// position, which reads 0 if none was ever saved.
		location = locationReceiver.getLastLocation();
		if (location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			fixStatus = 0;
			return true;
		}
		else
		{
			latitude = prefs.getFloat("Lat");
			longitude = prefs.getFloat("Lng");
		}
		
		return false;
	}
	
	/**
	 * Sign of the demo longitude step, flipped whenever the longitude leaves the demo band.
	 */
	int direction = 1;
	
	/**
	 * In Bluetooth mode the model comes from AppState.bluetoothGpsData and in serial mode from
	 * AppState.serialGpsData. In those modes the model must not be null.
	 */
	private boolean updateFromSource()
	{
		GpsData model = null;
		
		if(MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH)
		{
			model = AppState.bluetoothGpsData;
			location = model.getLocation();
		}
		else if(MyApp.getSettings().getGpsSource() == AppSettings.GPS_SERIAL)
		{
			model = AppState.serialGpsData;
			location = model.getLocation();
		}
		else
		{
			location = locationReceiver.getLastLocation();
		}

		boolean ret = false;
		
		if (location != null)
		{
			// The previous point is saved before it is overwritten. On the first fix, when
			// prevLatitude is still 0, it is set to the new point, so no jump from 0,0 appears.
			prevLatitude = latitude;
			prevLongitude = longitude;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			speed = location.getSpeed();
			
			if(model != null && (MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH ||
				MyApp.getSettings().getGpsSource() == AppSettings.GPS_SERIAL))
			{
				dop = model.dop;
				satellitesInView = model.totalCount;
				satellitesUsed = model.fixedCount;
				
				LogUtil.info(tag, "EXT GPS LatLng:"+latitude+":"+longitude);
				LogUtil.info(tag, "EXT GPS SAT:"+satellitesInView+":"+satellitesUsed+", Speed:"+speed);
			}
			else
			{
				dop = locationReceiver.getHdop();
				satellitesInView = locationReceiver.getSatellitesInView();
				satellitesUsed = locationReceiver.getSatellitesUsed();
			}

			if(prevLatitude == 0)
			{
				prevLatitude = latitude;
				prevLongitude = longitude;
			}

			// Stored as floats, so the fallback position keeps only about seven significant
			// digits.
			prefs.putFloat2("Lat", (float)latitude);
			prefs.putFloat2("Lng", (float)longitude);

			ret = true;
			fixStatus = 0;
		}
		else
		{
			latitude = prefs.getFloat("Lat");
			longitude = prefs.getFloat("Lng");
			
			dop = "";
			// -1 marks no fix. Counts and DOP are still refreshed so the satellite state stays
			// current.
			fixStatus = -1;

			if(model != null && (MyApp.getSettings().getGpsSource() == AppSettings.GPS_BLUETOOTH ||
				MyApp.getSettings().getGpsSource() == AppSettings.GPS_SERIAL))
			{
				dop = model.dop;
				satellitesInView = model.totalCount;
				satellitesUsed = model.fixedCount;
			}
			else
			{
				dop = locationReceiver.getHdop();
				satellitesInView = locationReceiver.getSatellitesInView();
				satellitesUsed = locationReceiver.getSatellitesUsed();
			}
		}
		
		return ret;
	}

	/**
	 * Demo mode only simulates movement. Other modes read a source only when AppState.count is 1
	 * or AppConfig.strict is set, and otherwise return false.
	 */
	public boolean tick()
	{
		boolean ret = true;
		
		if(MyApp.getSettings().getGpsSource() == AppSettings.GPS_DEMO)
		{
			// Simulated movement
			if (longitude < 39.26995971 || longitude > 39.27196971)
			{
				// Leaving the longitude band moves latitude down by 0.0001 and reverses the step
				// direction.
				latitude += -0.0001f;
				direction = direction * -1;
			}
			
			// Each tick moves longitude 2e-5 degrees in the current direction.
			if(AppConfig.demoMotion == AppConfig.demoStraight)
				longitude += direction * 2 / 100000f;
			else if(AppConfig.demoMotion == AppConfig.demoJitter)
			{
				Random random = new Random();
				// nextInt(5) - 2 ranges from -2 to 2, so latitude jitters by up to 2e-5 degrees.
				latitude += (random.nextInt(5) - 2) / 100000f;
				longitude += direction * 2 / 100000f;
			}
		}
		else
		{
			// A real source is read only when the count is 1, unless strict mode is on, in which
			// case it is read on every tick.
			if(AppState.count == 1 || AppConfig.strict)
			{
				ret = updateFromSource();
			}
			else
			{
				ret = false;
			}
		}
		
		return ret;
	}

	public static double getLatitude()
	{
		return latitude;
	}

	public static double getLongitude()
	{
		return longitude;
	}
	
	public double getSpeed()
	{
		return speed;
	}

	public int getSatellitesInView()
	{
		return satellitesInView;
	}

	public int getSatellitesUsed()
	{
		return satellitesUsed;
	}

	public String getDop()
	{
		return dop;
	}
}
