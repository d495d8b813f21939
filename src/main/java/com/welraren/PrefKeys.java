/*
 * Defines the string keys used to store and read preference values, split into live GPS reading
 * keys and setting_-prefixed user setting keys.
 */
package com.welraren;

public class PrefKeys {
    /**
     * The first seven keys carry current GPS values such as speed, latitude, longitude and
     * direction, and have no prefix.
     */
    public static String KEY_SPEED = "speed";
    public static String KEY_LAT = "lat";
    public static String KEY_LNG = "lng";
    public static String KEY_DIR = "dir";
    public static String KEY_SAT_ALL = "satall";
    public static String KEY_SAT_FIXED = "satfixed";
    public static String KEY_DOP = "dop";
    /**
     * Keys from here on are prefixed with setting_, except the final version key.
     */
    public static String KEY_LANGUAGE = "setting_language";
    public static String KEY_UNIT = "setting_unit";
    public static String KEY_GPS_SRC = "setting_gps_src";
    public static String KEY_GPS_PREF_X = "setting_gps_pref_x";
    public static String KEY_GPS_PREF_Y = "setting_gps_pref_y";
    public static String KEY_NAV_TOLER = "setting_nav_toler";
    public static String KEY_GPS_FREQ = "setting_gps_freq";
    public static String KEY_LIVE_AREA = "setting_live_area";
    public static String KEY_SBAS = "setting_sbas";
    public static String KEY_BAR_ALARM= "setting_bar_alarm";
    public static String KEY_SPEED_ALARM = "setting_speed_alarm";
    public static String KEY_SPEED_METER = "setting_speed_meter";
    public static String KEY_BAR_METER = "setting_bar_meter";
    public static String KEY_LAST_SYNC_DATE = "setting_last_sync_date";
    public static String KEY_VERSION = "version";
}
