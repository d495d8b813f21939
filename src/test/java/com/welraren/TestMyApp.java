/*
 * Replaces MyApp in Robolectric runs. Its constructor puts the app's static state back to the
 * values of a new process, and onCreate grants permissions and resets the image loader before
 * MyApp's own start-up. afterTest holds the end of each test until the AsyncTask pool is idle.
 */
package com.welraren;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welraren.location.LocationReceiver;
import com.welraren.model.GpsData;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric uses this in place of MyApp for every test. The app keeps its state in static fields
 * that live as long as the process; a test starts a fresh process, so they are put back first.
 */
public class TestMyApp extends MyApp implements TestLifecycleApplication {

    public TestMyApp() {
        // This body runs after the implicit call to MyApp's constructor, so the values set here
        // are the ones the test sees.
        try {
            for (String name : new String[]{"prefs", "settings", "language", "userProfile"})
                set(MyApp.class, name, null);
            set(AppState.class, "serialSettings", null);
            set(LocationReceiver.class, "satellites", 0);
            // FileProvider keeps each authority's folders, which are new for every test
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // AppState's public static fields are assigned directly; serialSettings above is reached
        // through reflection.
        AppState.running = false;
        AppState.count = 0;
        AppState.map = null;
        AppState.bluetoothGpsData = new GpsData();
        AppState.serialGpsData = new GpsData();
        AppState.vehicleWidth = 10;
        AppState.ready = true;
        AppState.currentTask = null;
    }

    @Override
    public void onCreate() {
        // granting the storage and location permissions the screens ask for is the host's part
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // the image loader is one per process, so each test's app configures it afresh
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        // Called last, so MyApp's start-up finds the permissions granted and the image loader not
        // yet initialised.
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Requests that a test's screens started (the map's start sync) end with that test: their
     * results are posted to its main looper, which is cleared after it, not run in the next test.
     */
    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Waits at most 1500 × 10 ms = 15 s for no running or queued tasks; on timeout it
            // returns without failing.
            for (int i = 0; i < 1500 && (requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()); i++)
                Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Works only on static fields, with a null owner; a missing name throws NoSuchFieldException,
     * which the constructor turns into an AssertionError.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
