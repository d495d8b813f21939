/*
 * Gives tests a shared server and the app state they start from. server() starts the server lazily
 * and points HttpClientHelper at it, signIn registers and stores an account, and the device
 * helpers change storage, Android id and network through Robolectric shadows. The waiting helpers
 * drive the main looper by hand, since background work posts its results there; idleUntil is the
 * loop the others build on, and endThread stops service threads that a test leaves running.
 */
package com.welraren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.welraren.network.HttpClientHelper;
import com.welraren.service.CaptureService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared test set-up: the stand-in server, a signed-in account, and waiting for the app. */
public final class Fixture {

    /**
     * Null until the first server() call and reused afterwards, so every later caller shares one
     * server and its recorded requests.
     */
    private static StubServer server;

    private Fixture() {
    }

    /** Starts the stand-in server once and points the app at it, as the start command does. */
    public static StubServer server() {
        try {
            if (server == null)
                server = StubServer.start(0);
        } catch (java.io.IOException e) {
            // A start failure becomes an AssertionError, so the calling test fails without needing
            // a throws clause.
            throw new AssertionError(e);
        }
        // Assigned on every call, not only when the server starts, so the app's URLs point at it
        // even when the server already existed.
        HttpClientHelper.baseUrl = server.baseUrl();
        HttpClientHelper.guideUrl = server.guideUrl();
        return server;
    }

    /** Registers an account on the server and stores it as the app's login does. */
    public static String signIn() {
        // nanoTime makes the address differ on each call, so a test that signs in twice registers
        // two separate accounts.
        String email = "user" + System.nanoTime() + "@farm.example";
        String id = server().addAccount("Ann", "Field", email, "secret");
        MyApp.getUserProfile().setAccountId(id);
        MyApp.getUserProfile().setRemark(email);
        MyApp.getUserProfile().setFirstName("Ann");
        MyApp.getUserProfile().setLastName("Field");
        MyApp.getUserProfile().save();
        return id;
    }

    /** The host's device as a licence check sees it: storage mounted and an Android id. */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    public static void hostDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(MyApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** The device loses its network. */
    public static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    public static void idleUntil(Callable<Boolean> condition) {
        // Sets a 15 s deadline; fail throws an AssertionError, which is an Error, so the catch
        // below, which takes Exception, does not wrap it.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                // Idling runs whatever background threads have posted so far before the condition
                // is checked again; the 10 ms sleep gives those threads time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for the app");
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up on the view: the app's drawer buttons and settings rows read clicks so. */
    public static void tap(View view) {
        // Down and up at (1, 1), both with time 0, so the view sees a zero-length press just
        // inside its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends one of the app's service threads as the end of the process would (their loops end only
     * when their service is destroyed, which a test that leaves it running does not do). It is
     * stopped only while it sleeps, so it never dies inside a class's initialisation, which would
     * leave that class unusable for later tests.
     */
    @SuppressWarnings("deprecation")
    public static void endThread(Thread thread) {
        try {
            while (thread.isAlive()) {
                // Only a sleeping thread is stopped; otherwise the thread gets 5 ms to end or to
                // reach a sleep before its state is checked again.
                if (thread.getState() == Thread.State.TIMED_WAITING)
                    thread.stop();
                thread.join(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the CaptureService that the app asked the host to start (ServiceReceiver.startServices),
     * as the host would, until the condition holds: its upload thread makes a pass as it starts.
     * Its threads loop until it is destroyed, so they end here, as with the process.
     */
    public static void runCaptureServiceUntil(Callable<Boolean> condition) {
        Intent started;
        do {
            // getNextStartedService removes each intent it returns, so other started services are
            // skipped and consumed until the CaptureService one turns up.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null)
                fail("the app started no CaptureService");
        } while (!CaptureService.class.getName().equals(started.getComponent().getClassName()));
        // The service is created and started with no flags and start id 1.
        Robolectric.buildService(CaptureService.class, started).create().startCommand(0, 1);
        try {
            idleUntil(condition);
        } finally {
            // Runs in finally so the threads end even when the wait fails or times out; a thread
            // counts as the service's when its class is declared inside CaptureService.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getEnclosingClass() == CaptureService.class)
                    endThread(thread);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        System.out.println("screen: " + type.getSimpleName());
        // setup takes the new activity through create, start, resume and visible, using the intent
        // the app sent.
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
