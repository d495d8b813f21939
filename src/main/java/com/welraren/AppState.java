/*
 * Keeps process-wide mutable state in static fields: run flags, counters, a Google Maps map
 * reference, GpsData holders for the Bluetooth and serial sources, the current task and one
 * message callback.
 */
package com.welraren;

import com.welraren.gps.serialgps.settings.SerialSettings;
import com.welraren.model.GpsData;
import com.welraren.model.ModelTask;

public class AppState {

    public static boolean running = false;
    public static int count = 0;
    public static com.google.android.gms.maps.GoogleMap map;
    public static GpsData bluetoothGpsData = new GpsData();
    public static GpsData serialGpsData = new GpsData();

    private static SerialSettings serialSettings;
    private static Callback listener;

    public static double vehicleWidth = 10;

    public static boolean ready = true;

    public static ModelTask currentTask = null;

    /**
     * Loads serial settings on the first call only and returns that cached object afterwards, so
     * changes to it are shared by every caller.
     */
    public static SerialSettings getSerialSettings() {
        if(serialSettings == null) serialSettings = SerialSettings.load();
        return serialSettings;
    }

    public static Callback getListener() {
        return listener;
    }

    public static void setListener(Callback l){
      listener = l;
    }

    public interface Callback {
        void onMessage(String text);
    }
}
