/*
 * Holds one GPS reading: a Location plus a fixed count, a total count and a dop string, where
 * -99999 (or its string form) means "not known". merge overlays only the known values from another
 * reading, reset returns every field to the unknown state, and toString also logs what it builds.
 */
package com.welraren.model;

import android.location.Location;
import android.util.Log;

public class GpsData {

	public int fixedCount = -99999;
	public int totalCount = -99999;
	public String dop = String.valueOf(-99999);

	public Location location = null;

	public GpsData() {
	}

	/**
	 * Copies only the fields of data that are not the -99999 sentinel, so a partial reading leaves
	 * the other values as they were; location is never copied here.
	 */
	public void merge(GpsData data) {
		if (data.fixedCount != -99999) {
			fixedCount = data.fixedCount;
		}

		if (data.totalCount != -99999) {
			totalCount = data.totalCount;
		}

		if (!String.valueOf(-99999).equals(data.dop)) {
			dop = data.dop;
		}
	}

	public Location getLocation() {
		return location;
	}

	public void clearLocation() {
		this.location = null;
	}

	public void reset() {
		location = null;
		fixedCount = -99999;
		totalCount = -99999;
		dop = String.valueOf(-99999);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		if (location == null) {
			builder.append("(null, null)");
		} else {
			builder.append("(").append(location.getLatitude());
			builder.append(", ").append(location.getLongitude()).append(")");
		}

		builder.append(", Fixed: ").append(fixedCount);
		builder.append(", All: ").append(totalCount);
		builder.append(", Dop: ").append(dop);

		String str = builder.toString();
		// Each call to toString writes a log line.
		Log.i(">>", "GPS Data: " + str);

		return str;
	}
}
