/*
 * Robolectric tests of CaptureService's loops against a StubServer that records every request
 * line. Each test begins with the stub server, a signed-in profile and a host device from Fixture.
 * asked counts the licence checks made so far, so a test can wait for the loop's next pass. The
 * service's three threads are ended after each test, since only destroy would stop them.
 */
package com.welraren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** J55: CaptureService's licence loop. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {

    private static final String KEY_REQUEST = "POST /guide/api/code/responseCheckout.html";
    private StubServer server;
    private CaptureService service;

    @Before
    public void device() {
        server = Fixture.server();
        Fixture.signIn();
        Fixture.hostDevice();
    }

    /** The service's threads loop until it is destroyed, else with the process, which here is this test. */
    @After
    public void endProcess() {
        // service is null when a test failed before building it; nothing then needs ending.
        if (service != null) {
            Fixture.endThread(service.captureThread);
            Fixture.endThread(service.uploadThread);
            Fixture.endThread(service.gpsProviderThread);
        }
    }

    private int asked() {
        int n = 0;
        for (String r : server.requests())
            if (r.equals(KEY_REQUEST)) n++;
        return n;
    }

    @Test
    public void loopAsksAgainAndTurnsAnUnlicensedDeviceBackToDemo() {
        // a device that was licensed and runs the built-in source, as the test itself sets it
        AppState.count = 1;
        MyApp.getSettings().setGpsSource(AppSettings.GPS_BUILT_IN);
        // Checks made before the service starts, so the final wait counts only the service's own
        // two.
        final int before = asked();
        service = Robolectric.buildService(CaptureService.class).create().startCommand(0, 1).get();

        // The foreground notification marks the end of the first pass; by then count must be 0 and
        // the source must be demo again.
        Fixture.idleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(0, AppState.count);
        assertEquals(AppSettings.GPS_DEMO, MyApp.getSettings().getGpsSource());
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Security card was DISABLED", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the next pass, after the interval
        Fixture.idleUntil(() -> asked() == before + 2);
    }

    /** A second start request (the screen-off receiver, a repeated start) keeps the loops; the system's destroy ends them. */
    @Test
    public void secondStartKeepsTheLoopsAndDestroyEndsThem() throws Exception {
        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class).create().startCommand(0, 1);
        service = controller.get();
        // A second start, id 2, on the same instance must not begin a second set of loops.
        controller.startCommand(0, 2);
        // TIMED_WAITING means the upload thread is sleeping between passes, so the loops are
        // running before destroy.
        Fixture.idleUntil(() -> service.uploadThread.getState() == Thread.State.TIMED_WAITING);   // its first pass made
        controller.destroy();
        // Each thread has 5 s to end after destroy; a thread still alive fails the test.
        for (Thread loop : new Thread[]{service.captureThread, service.uploadThread, service.gpsProviderThread}) {
            loop.join(5000);
            assertFalse(loop.isAlive());
        }
    }
}
