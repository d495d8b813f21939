/*
 * Samples the position provider in a loop, up to three times a second, and publishes the results
 * as broadcasts: position with heading, a status with speed, DOP and satellite counts, and whether
 * GPS is enabled. onStart starts the ticker thread once, and it starts the location thread, which
 * runs until onDestroy clears running. Speed comes from the provider, or when the provider reports
 * 0 it is estimated from distance and elapsed time every few samples. Heading is computed between
 * consecutive samples. Bound clients get a binder with no methods.
 */
package com.welraren.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.welraren.AppConfig;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.location.PosGetter;
import com.welraren.route.GeoUtils;
import com.welraren.util.LogUtil;

public class MyService extends Service {
    private final String tag = "MyService";
    private final IBinder binder = new LocalBinder();
    private int refreshInterval = 1*60*60*1000; //1hr

    /**
     * Never assigned in this class, so the ticker takes its single-start branch.
     */
    private Boolean continuousMode = false;
    private PosGetter locationProvider;
    /**
     * Initialized from AppConfig in onCreate, then overwritten on every sample with 1000 / rate.
     */
    private int sampleDelay;
    // position of the last speed estimate, and the current speed
    double fixLatitude, fixLongitude, speed;
    /**
     * lastFixTime is when the fix position was recorded; currentFixTime is the time of the newest
     * speed estimate.
     */
    private long lastFixTime = 0, currentFixTime = 0;
    /**
     * Position of the previous sample, used for heading; 0,0 means no sample has been taken yet.
     */
    private double prevLatitude = 0.0, prevLongitude = 0.0;

    private BroadcastReceiver receiver;
    // cleared at destroy, which ends the location thread after its current sample
    private volatile boolean running = true;
    /**
     * Last nonzero heading, reused when two samples give heading 0.
     */
    double lastHeading = 0.0;
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // register service receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        sampleDelay = AppConfig.sampleDelayMs;
        receiver = new ServiceReceiver();
        registerReceiver(receiver, intentFilter);

        // The location thread polls the provider with tick and then reads latitude and longitude
        // from PosGetter's static getters.
        locationProvider = new PosGetter(this);

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.info(tag, "Start MyService");

        // the ticker thread starts the location thread, once: a later start request keeps it
        if (tickerThread.getState() == Thread.State.NEW) {
            tickerThread.start();
        }
    }

    Thread tickerThread = new Thread() {
        @Override
        public void run() {
            LogUtil.info(tag, "Thread Pre Start");

            if (continuousMode) {
                while (true) {
                    startLocationThread();
                    try {
                        Thread.sleep(refreshInterval);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            } else {
                startLocationThread();
            }
        }
    };

    public void startLocationThread() {
        // Precondition: locationThread has not been started yet, since a Thread can be started
        // only once.
        locationThread.start();
    }

    Thread locationThread = new Thread() {
        @Override
        public void run() {
            Looper.prepare();
            int count = 1; // the speed is estimated only when the counter wraps to 0

            while(running) {
                // the rate is capped at 3
                int rate = MyApp.getSettings().getGpsFrequency() + 1;
                if(rate > 3) {
                    rate = 3;
                }
                // The delay comes from the capped rate: rates 1, 2 and 3 give 1000, 500 and 333 ms
                // between samples.
                sampleDelay = 1000 / rate;

                if(rate < 1) {
                    rate = 1;
                }
                try {
                    boolean isEnabled = locationProvider.tick();
                    double latitude = PosGetter.getLatitude();
                    double longitude = PosGetter.getLongitude();
                    // The first sample seeds the previous position, the fix position and both fix
                    // times, so the first heading and speed estimate are measured from it.
                    if (prevLatitude == 0.0 && prevLongitude == 0.0) {
                        fixLatitude = prevLatitude = latitude;
                        fixLongitude = prevLongitude = longitude;
                        currentFixTime = lastFixTime = System.currentTimeMillis();
                    }
                    // With rate 3 the counter runs 2, 0, 1, 2, 0, so an estimate is made on every
                    // third sample, about once a second; with rate 1 it is always 0 and every
                    // sample estimates.
                    count = (count + 1) % rate;

                    boolean shouldBroadcast;
                    speed = locationProvider.getSpeed();
                    if (speed == 0) { // no speed reported by the provider
                        if (count != 0) {
                            shouldBroadcast = false;
                        } else {
                            currentFixTime = System.currentTimeMillis();
                            long timeElapsed = currentFixTime - lastFixTime;
                            double fixDistance = GeoUtils.geodesicDistanceBetweenCoordinates(latitude, longitude, fixLatitude, fixLongitude);
                            // Two estimates in the same millisecond would divide by zero, so no
                            // speed is reported then.
                            if(timeElapsed == 0) {
                                speed = 0;
                                shouldBroadcast = false;
                            } else {
                                // Distance times 3600 over milliseconds gives km/h when the
                                // distance is in metres: 10 m over 1000 ms gives 36.
                                speed = 3600 * fixDistance / timeElapsed;
                                shouldBroadcast = true;
                            }
                            // The fix reference moves to this sample even when no speed could be
                            // computed.
                            lastFixTime = currentFixTime;
                            fixLatitude = latitude;
                            fixLongitude = longitude;
                        }
                    } else {
                        // Provider speed in metres per second becomes km/h, so 5 m/s gives 18.
                        speed = speed * 3.6;
                        shouldBroadcast = true;
                    }

                    // Heading runs from the previous sample to this one on every sample, whichever
                    // speed branch was taken.
                    double heading = GeoUtils.headingBetweenCoordinates(prevLatitude, prevLongitude, latitude, longitude);
                    prevLatitude = latitude;
                    prevLongitude = longitude;
                    if (isEnabled) {
                        // No movement (heading 0) repeats the last nonzero heading instead of sending 0.
                        if (heading == 0.0) {
                            heading = lastHeading;
                        } else {
                            lastHeading = heading;
                        }

                        // Positions are published only while GPS is enabled and speed is above 1
                        // and below 210, so a stationary reading sends no position.
                        if (speed > 1 && speed < 210) {
                            broadcastLocation(latitude, longitude, heading);
                        }
                    }

                    // Status is sent only when a speed was reported or estimated on this sample,
                    // and only below 210.
                    if (speed < 210 && shouldBroadcast) {
                        broadcastLocationStatus(speed, locationProvider.getDop(), locationProvider.getSatellitesInView(), locationProvider.getSatellitesUsed());
                    }

                    // Sent on every sample, carrying the enabled flag returned by tick.
                    Intent localIntent = new Intent("com.welraren.gps.disabled");
                    localIntent.putExtra("status", isEnabled);
                    sendBroadcast(localIntent);

                    Thread.sleep(sampleDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(isInterrupted()){
                        locationThread.start(); //restart
                    }
                }
            }
        }
    };

    private void broadcastLocation(double latitude, double longitude, double heading) {
        Intent localIntent = new Intent("com.welraren.updateloc");
        localIntent.putExtra(PrefKeys.KEY_LAT, latitude);
        localIntent.putExtra(PrefKeys.KEY_LNG, longitude);
        // The heading of travel (degrees from north) is sent under KEY_DIR.
        localIntent.putExtra(PrefKeys.KEY_DIR, heading);
        sendBroadcast(localIntent);
    }

    /**
     * sat_all and sat_fixed carry the satellites in view and the satellites used, as passed from
     * the location thread.
     */
    private void broadcastLocationStatus(double speed, String dop, int sat_all, int sat_fixed) {
        Intent localIntent = new Intent("com.welraren.updateloc1");
        localIntent.putExtra(PrefKeys.KEY_SPEED, speed);
        localIntent.putExtra(PrefKeys.KEY_DOP, dop);
        localIntent.putExtra(PrefKeys.KEY_SAT_ALL, sat_all);
        localIntent.putExtra(PrefKeys.KEY_SAT_FIXED, sat_fixed);
        sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        running = false;
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    // Binder returned to bound clients
    public class LocalBinder extends Binder {
    }
}
