package com.welraren;

import com.welraren.gps.serialgps.settings.SerialSettings;
import com.welraren.model.GpsData;
import com.welraren.model.ModelTask;

public class AppState {

    public static boolean running = false;
    public static int count = 0;
    public static com.google.android.gms.maps.GoogleMap mapView;
    /**
     * Created once at class load and shared by all callers.
     */
    public static GpsData trackModel = new GpsData();
    public static GpsData routeModel = new GpsData();

    private static SerialSettings gpsSource;
    private static Callback listener;

    public static double maxSpeed = 10;

    public static boolean ready = true;

    public static ModelTask currentTask = null;

    /**
     * Loaded on first call and reused afterwards.
     */
    public static SerialSettings getGpsSource() {
        if(gpsSource == null) gpsSource = SerialSettings.load();
        return gpsSource;
    }

    /**
     * Returns null until setListener has been called, so callers must check before use.
     */
    public static Callback getListener() {
        return listener;
    }

    public static void setListener(Callback l){
      listener = l;
    }

    /**
     * Receives text messages from whoever holds the registered listener.
     */
    public interface Callback {
        void onMessage(String text);
    }
}
