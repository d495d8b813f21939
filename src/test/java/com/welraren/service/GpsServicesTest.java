/*
 * Robolectric tests of the app's two background services. Boot and screen-off broadcasts must each
 * make the app ask the host to start MyService and then CaptureService. With the built-in source,
 * a running MyService must pass the host's GPS fix and NMEA data on as position and status
 * broadcasts. runMyService takes the next start request and builds that service; samplers keeps
 * each one built so its sampling thread can be ended after the test; last reads the latest
 * broadcast of an action.
 */
package com.welraren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.AppSettings;
import com.welraren.activity.Startup.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Position sampling (J54) and the service restarts on boot and screen-off (J60). */
@RunWith(RobolectricTestRunner.class)
public class GpsServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MyService> samplers = new ArrayList<>();

    /** MyService samples for the life of the process, which here ends with the test. */
    @After
    public void endProcess() {
        for (MyService service : samplers)
            Fixture.endThread(service.locationThread);
    }

    /** Runs the service that the app started, as the host does. */
    private void runMyService() {
        // getNextStartedService removes the oldest start request, so calls must follow the order
        // in which the app made them.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Built with the intent the app sent, so onStartCommand sees it as the host would deliver
        // it.
        samplers.add(Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get());
    }

    /** The app asked the host to start both services. */
    private void bothStarted() {
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootAndScreenOffStartBothServices() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idle();
        bothStarted();
        // a created MyService listens for the screen going off
        Robolectric.buildService(MyService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // bothStarted already removed the boot's two requests, so this call sees only those from
        // screen-off.
        bothStarted();
    }

    @Test
    public void builtInGivesTheHostsFixWithDopAndSatellites() {
        // Collects positions from updateloc, and status with speed, DOP and satellite counts from
        // updateloc1.
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.welraren.updateloc");
        filter.addAction("com.welraren.updateloc1");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        ServiceReceiver.startServices(app);
        runMyService();

        // built-in, on a licensed device (the test sets the licence state); the app's screen asks for
        // the location permission not yet given, the user grants it, and the host has a GPS fix
        AppState.count = 1;
        // Denied first so the splash screen must request it, which the next assert checks.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final ShadowLocationManager host = shadowOf(manager);
        host.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        // 3 m/s; the status must report it as 10.8, that is 3 × 3.6 km/h.
        fix.setSpeed(3);
        host.simulateLocation(fix);
        MyApp.getSettings().setGpsSource(AppSettings.GPS_BUILT_IN);
        // Drops broadcasts from before the built-in source was set, so last sees only new ones.
        heard.clear();
        // In this GSV sentence 3 is the message count, 1 is this message's number and 11 is the
        // number of satellites in view.
        final String gsv = "$GPGSV,3,1,11,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*7C";
        // before the first fix sentence the satellites in view stand in for those used, not GSV's 3 messages
        Fixture.idleUntil(() -> {
            // Sent again on every check, so a sentence sent before the sampler listens is not the
            // only one.
            host.simulateNmeaMessage(gsv, 0);
            Intent status = last(heard, "com.welraren.updateloc1");
            return status != null && status.getIntExtra(PrefKeys.KEY_SAT_ALL, 0) == 11 && status.getIntExtra(PrefKeys.KEY_SAT_FIXED, 0) > 0;
        });
        // With no GGA yet, the satellites used equal the 11 in view.
        assertEquals(11, last(heard, "com.welraren.updateloc1").getIntExtra(PrefKeys.KEY_SAT_FIXED, 0));
        Fixture.idleUntil(() -> {
            // This GGA gives 07 satellites used and 1.2 as HDOP, and its 4730.000 N and 00815.000
            // E are the same 47.5 and 8.25 as the host's fix.
            host.simulateNmeaMessage("$GPGGA,120000,4730.000,N,00815.000,E,1,07,1.2,400.0,M,48.0,M,,*41", 0);
            host.simulateNmeaMessage(gsv, 0);
            Intent status = last(heard, "com.welraren.updateloc1");
            return status != null && "1.2".equals(status.getStringExtra(PrefKeys.KEY_DOP));
        });
        Intent status = last(heard, "com.welraren.updateloc1");
        assertEquals(10.8, status.getDoubleExtra(PrefKeys.KEY_SPEED, 0), 0.01);
        assertEquals(11, status.getIntExtra(PrefKeys.KEY_SAT_ALL, 0));
        // After the GGA, the count used drops to its 7 while the count in view stays at 11 from
        // GSV.
        assertEquals(7, status.getIntExtra(PrefKeys.KEY_SAT_FIXED, 0));
        Intent position = last(heard, "com.welraren.updateloc");
        assertEquals(47.5, position.getDoubleExtra(PrefKeys.KEY_LAT, 0), 1e-9);
        assertEquals(8.25, position.getDoubleExtra(PrefKeys.KEY_LNG, 0), 1e-9);
    }

    /**
     * The latest intent in heard with that action, or null when none has come.
     */
    private static Intent last(List<Intent> heard, String action) {
        Intent found = null;
        for (Intent intent : heard)
            if (intent.getAction().equals(action))
                found = intent;
        return found;
    }
}
