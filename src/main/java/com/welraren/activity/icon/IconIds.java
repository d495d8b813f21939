/*
 * Static arrays of drawable resource ids that let callers turn a level or type index into an icon
 * by position, so each array's order is that mapping.
 */
package com.welraren.activity.icon;

import com.welraren.R;

public class IconIds {
	public static int[] signalIcons = new int[] {
		R.drawable.i_signal_1,
		R.drawable.i_signal_2,
		R.drawable.i_signal_3,
		R.drawable.i_signal_4,
	};
	
	public static int[] batteryIcons = new int[] {
		R.drawable.i_battery_0,
		R.drawable.i_battery_1,
		R.drawable.i_battery_2,
		R.drawable.i_battery_f
	};
	
	public static int[] gpsIcons = new int[] {
		R.drawable.i_gps_0,
		R.drawable.i_gps_1,
		R.drawable.i_gps_2,
		R.drawable.i_gps_3
	};
	
	/**
	 * Index 0 is the tractor icon and 4 the sprayer. An index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] vehicleIcons = new int[] {
		R.drawable.i_vehicle_tractor,
		R.drawable.i_vehicle_planter,
		R.drawable.i_vehicle_harvester,
		R.drawable.i_vehicle_cropduster,
		R.drawable.i_vehicle_sprayer,
	};
	
	public static int[] fieldIcons = new int[] {
		R.drawable.v_mapicon_custom,
		R.drawable.v_mapicon_plant,
		R.drawable.v_mapicon_biomass,
		R.drawable.v_mapicon_fertilizing,
		R.drawable.v_mapicon_spread,
		R.drawable.v_mapicon_scout,
		R.drawable.v_mapicon_see,
	};
}
