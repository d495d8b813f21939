/*
 * Robolectric tests of MyService with no source set by the test. The first test waits for three
 * position broadcasts and checks each heading against the bearing from the fix before it. It then
 * checks the speed in every status sent after the first position. The second test sends two start
 * requests, destroys the service and expects its one sampling thread to end. sent reads the
 * application's broadcasts of one action.
 */
package com.welraren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.welraren.Fixture;
import com.welraren.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The position sampler in demo mode: what it broadcasts to the navigator and the map. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Iterates a copy, since the sampling thread may add broadcasts while this runs.
     */
    private static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
            if (intent != null && action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    @Test
    public void demoPositionsCarryTheHeadingOfTravelAndTheirSpeed() {
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        // finally ends the thread even when the wait fails.
        try {
            Fixture.idleUntil(() -> sent("com.welraren.updateloc").size() >= 3);
        } finally {
            Fixture.endThread(service.locationThread);
        }
        List<Intent> fixes = sent("com.welraren.updateloc");
        // i = 1 and 2 compare the second and third fixes with the one before each, within 1e-6
        // degrees.
        for (int i = 1; i < 3; i++) {
            LatLng from = new LatLng(fixes.get(i - 1).getDoubleExtra(PrefKeys.KEY_LAT, 0), fixes.get(i - 1).getDoubleExtra(PrefKeys.KEY_LNG, 0));
            LatLng to = new LatLng(fixes.get(i).getDoubleExtra(PrefKeys.KEY_LAT, 0), fixes.get(i).getDoubleExtra(PrefKeys.KEY_LNG, 0));
            assertEquals(SphericalUtil.computeHeading(from, to), fixes.get(i).getDoubleExtra(PrefKeys.KEY_DIR, 0), 1e-6);
        }
        // once moving, every status carries the speed estimated from the metres travelled
        boolean moving = false;
        int checked = 0;
        // moving turns true at the first position and stays true, so statuses sent before it are
        // skipped.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            moving |= intent.getAction().equals("com.welraren.updateloc");
            if (moving && intent.getAction().equals("com.welraren.updateloc1")) {
                assertTrue(intent.getDoubleExtra(PrefKeys.KEY_SPEED, 0) > 1);
                checked++;
            }
        }
        // At least one status must have been checked, or the loop proved nothing.
        assertTrue(checked > 0);
    }

    /** A second start request (the screen-off receiver) keeps the one sampler; the system's destroy ends it. */
    @Test
    public void secondStartKeepsSamplingAndDestroyEndsIt() throws Exception {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Start id 2 on the same instance; destroy must still leave no sampler running.
        controller.startCommand(0, 2);
        Fixture.idleUntil(() -> sent("com.welraren.updateloc").size() >= 1);
        controller.destroy();
        // Allows up to 5 s for the thread to end after destroy.
        controller.get().locationThread.join(5000);
        assertFalse(controller.get().locationThread.isAlive());
    }
}
