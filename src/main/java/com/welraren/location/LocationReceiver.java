/*
 * Listens to the platform GPS provider for location fixes and raw NMEA sentences, and keeps
 * quality fields parsed from GSA, GGA and GSV sentences. getLastLocation registers this object
 * with the provider and returns the last known GPS fix. Until that call no NMEA arrives, so the
 * getters return their defaults. hdop and both satellite counts are static, so every instance
 * shares them.
 */
package com.welraren.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welraren.util.LogUtil;

public class LocationReceiver implements OnNmeaMessageListener, LocationListener
{

	private Double latitude;
	private Double longitude;
	protected String pdop = "";
	/**
	 * Static, and written by both GSA and GGA sentences, so whichever arrives last wins.
	 */
	protected static String hdop = "";
	protected String vdop = "";
	protected String geoidSeparation = "";
	protected String diffAge = "";
	protected String diffStation = "";

	/**
	 * Satellites used, taken from GGA field 7. GSV can fill it only while it is still zero.
	 */
	private static int satellites;
	private static int satellitesInView;

	private LocationManager locationManager;
	private Context context;

	private Location lastLocation = null;

	public LocationReceiver(Context context)
	{
		this.context = context;
	}

	private boolean isBlank(String string)
	{
		return string == null || TextUtils.isEmpty(string);
	}

	public Location getLastLocation()
	{
		Location location = null;
		try
		{
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With only the network provider enabled, nothing is registered and the result stays
			// null, since only the GPS branch requests anything.
			if (isGPSEnabled || isNetworkEnabled)
			{

				boolean canGetLocation = true;
				if (isGPSEnabled)
				{
					if (canGetLocation)
					{
						// Asks for GPS fixes at a 200 ms minimum interval and no minimum distance.
						// PosGetter reaches this call each time it reads the platform source.
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 200, 0, this);
						// NMEA is delivered on the main thread: this worker's looper never runs
						locationManager.addNmeaListener(this, new Handler(Looper.getMainLooper()));
						if (locationManager != null)
						{
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							// Kept for the GGA branch, which derives a DOP from its accuracy.
							lastLocation = location;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return location;
	}

	public String getHdop()
	{
		return hdop;
	}

	public int getSatellitesInView()
	{
		return satellitesInView;
	}

	public int getSatellitesUsed()
	{
		return satellites;
	}

	private void updateLocation(Location location)
	{
		if (location != null)
		{
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onNmeaMessage(String nmea, long timestamp)
	{
		if(isBlank(nmea) == false)
		{
			// The split is on commas only, so the checksum stays attached to the last field, and
			// GSA field 17 arrives as "1.2*xx".
			String[] nmeaList = nmea.split(",");
			if (nmeaList[0].equalsIgnoreCase("$GPGSA"))
			{
				// GSA fields 15 to 17 are PDOP, HDOP and VDOP.
				if (nmeaList.length > 15 && !isBlank(nmeaList[15]))
				{
					pdop = nmeaList[15];
				}
				if (nmeaList.length > 16 && !isBlank(nmeaList[16]))
				{
					hdop = nmeaList[16];
					LogUtil.info("LocationReceiver", "DOP:"+hdop);
				}
				if (nmeaList.length > 17 && !isBlank(nmeaList[17]))
				{
					// An empty last field starts with '*' and is skipped. Otherwise the checksum
					// is cut off.
					if(nmeaList[17].startsWith("*") == false)
					{
						vdop = nmeaList[17].split("\\*")[0];
					}
				}
			}
			if (nmeaList[0].equalsIgnoreCase("$GPGGA"))
			{
				// GGA fields are 7 for satellites used, 8 for HDOP, 11 for geoid separation, 13
				// for the age of differential data and 14 for the station id.
				if (nmeaList.length > 7 && !isBlank(nmeaList[7]))
				{
					satellites = Integer.parseInt(nmeaList[7]);
				}
				if (nmeaList.length > 8 && !isBlank(nmeaList[8]))
				{
					hdop = nmeaList[8];
				}
				if (nmeaList.length > 11 && !isBlank(nmeaList[11]))
				{
					geoidSeparation = nmeaList[11];
				}
				if (nmeaList.length > 13 && !isBlank(nmeaList[13]))
				{
					diffAge = nmeaList[13];
				}
				if (nmeaList.length > 14 && !isBlank(nmeaList[14]))
				{
					if(nmeaList[14].startsWith("*") == false)
					{
						diffStation = nmeaList[14].split("\\*")[0];
					}
				}
				
				// Estimate the DOP from the last fix's accuracy when none was reported
				if(isBlank(hdop))
				{
					if(lastLocation != null)
					{
						// For example, an accuracy of 6 m gives 6 / 5 = "1.2".
						hdop = String.format("%.1f", lastLocation.getAccuracy() / 5.0f);
					}
				}
			}
			if (nmeaList[0].equalsIgnoreCase("$GPGSV"))
			{
				// GSV field 3 is the total number of satellites in view.
				if (nmeaList.length > 3 && !isBlank(nmeaList[3]))
				{
					satellitesInView = Integer.parseInt(nmeaList[3]);
				}
				// The satellites in view (field 3) stand in only while GGA has not set a count.
				if (satellites == 0)
				{
					if (nmeaList.length > 3 && !isBlank(nmeaList[3]))
					{
						satellites = Integer.parseInt(nmeaList[3]);
					}
				}
			}
		}
	}
}
