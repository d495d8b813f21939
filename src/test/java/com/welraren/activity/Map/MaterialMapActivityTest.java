/*
 * Opens the map screen through the launcher with a signed-in account and checks what it shows: the
 * stored selection and outline, the marker moved by MyService's demo positions, the path and area
 * rulers, and the layer setting. Assertions read private fields of the activity and of the
 * GoogleMap object through get. The map counts as ready once the activity's map field is set.
 */
package com.welraren.activity.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Startup.SplashActivity;
import com.welraren.custom.MeasureView;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelVehicle;
import com.welraren.service.MyService;
import com.welraren.util.LatLngJson;
import com.welraren.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The map screen (J10), its rulers (J13) and layers (J14), reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MaterialMapActivityTest {

    /** Reads a field the app or the Maps stand-in keeps (private or package-private). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        // Walks from the object's class up through its superclasses, so a field declared in a
        // parent is found too; the first class that declares the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // The unchecked cast fails only at the caller, where the value is used as T; an
                // int field comes back boxed.
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static String text(MaterialMapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the launcher (signed in) and follows it to the map screen, until the map is handed over. */
    private static MaterialMapActivity openMap() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final MaterialMapActivity activity = Fixture.follow(splash, MaterialMapActivity.class);
        // The map arrives after setup, so the test idles until the activity's map field is set.
        Fixture.idleUntil(() -> get(activity, "map") != null);
        return activity;
    }

    private static double number(MaterialMapActivity activity, int id) {
        // Only ASCII letters and slashes are stripped, so "6.5m" gives 6.5 and "12.3Km/h" gives
        // 12.3; any other character makes parseDouble throw.
        return Double.parseDouble(text(activity, id).replaceAll("[a-zA-Z/]", ""));
    }

    /** A finger lifted at (x, y) on the map's view, which the Maps stand-in turns into a map click. */
    private static void tap(MaterialMapActivity activity, float x, float y) {
        // Only ACTION_UP is sent, at the given pixel of the map's view.
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsTheSelectionAndFollowsMyServicePositions() throws Exception {
        String account = Fixture.signIn();
        // A rectangle 0.01° on each side, whose centre is (47.005, 8.005), where the camera must
        // end up.
        List<LatLng> outline = Arrays.asList(new LatLng(47.0, 8.0), new LatLng(47.0, 8.01),
                new LatLng(47.01, 8.01), new LatLng(47.01, 8.0));
        // The geometry is a JSON object whose geometry array holds the outline as an encoded
        // polyline.
        new ModelField(account, "f1", "North field", "", "", "",
                "{\"geometry\":[\"" + LatLngJson.encodePolyline(outline) + "\"]}", "0").save();
        new ModelCrop(account, "c1", "Wheat").save();
        new ModelCropSeason(account, "s1", "c1", "2024", "", "").save();
        ModelVehicle vehicle = new ModelVehicle(account, "v1", "Tractor", "", "", "", "", "0");
        vehicle.setWidth("6.5");
        vehicle.save();
        new ModelOperation(account, "o1", "Spraying").save();
        new ModelOperation(account, "o2", "Seeding").save();
        // what the choosers store: field, crop season, vehicle and operation
        MyApp.getSettings().setFieldId("f1");
        MyApp.getSettings().setCropSeasonId("s1");
        MyApp.getSettings().setVehicleId("v1");
        MyApp.getSettings().setOperationId("o2");

        MaterialMapActivity activity = openMap();
        assertEquals("North field", text(activity, R.id.textField));
        assertEquals("2024 Wheat", text(activity, R.id.textCropSeason));
        assertEquals("Tractor", text(activity, R.id.textVehicle));
        assertEquals("Seeding", ((Spinner) activity.findViewById(R.id.spinnerOperation)).getSelectedItem());
        assertEquals("6.5m", text(activity, R.id.textWidth));
        // the outline drawn, and the camera fitted on it
        GoogleMap map = get(activity, "map");
        List<LatLng> drawn = get(((List<?>) get(map, "polygons")).get(0), "points");
        for (int i = 0; i < outline.size(); i++)
            assertEquals(0, SphericalUtil.computeDistanceBetween(outline.get(i), drawn.get(i)), 0.01);
        assertEquals(0, SphericalUtil.computeDistanceBetween(new LatLng(47.005, 8.005), map.getCameraPosition().target), 1);
        assertTrue(map.getCameraPosition().zoom > 14);

        // the host runs the service that ServiceReceiver.startServices started; its demo positions move the marker
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Started with no flags and start id 0; get returns the service, so its thread can be
        // reached later.
        MyService service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 0).get();
        final List<?> markers = get(map, "markers");
        // The first wait sees the one marker appear; the second needs its position to change while
        // there is still one marker, so a new position must move that marker, not add another.
        Fixture.idleUntil(() -> markers.size() == 1);
        final LatLng first = get(markers.get(0), "position");
        Fixture.idleUntil(() -> markers.size() == 1 && !first.equals(get(markers.get(0), "position")));
        // MyService samples in a loop until it is destroyed: ended here, so no later test hears it
        Fixture.endThread(get(service, "locationThread"));
        shadowOf(Looper.getMainLooper()).idle();
        LatLng last = get(markers.get(0), "position");
        // GPS on, so speed (over 1 km/h while moving) and satellites (none in demo mode) are shown
        assertTrue(number(activity, R.id.textSpeed) > 1);
        assertEquals("Km/h", text(activity, R.id.textUnit));
        assertEquals("0", text(activity, R.id.textGPS));

        activity.findViewById(R.id.zoomIn).performClick();
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        activity.findViewById(R.id.myLocation).performClick();
        // myLocation centres the camera on the marker's final position.
        assertEquals(last, map.getCameraPosition().target);
    }

    @Test
    public void rulersMeasureTheTappedPathAndArea() {
        Fixture.signIn();
        MaterialMapActivity activity = openMap();
        GoogleMap map = get(activity, "map");
        List<?> markers = get(map, "markers");
        MeasureView measure = (MeasureView) activity.findViewById(R.id.measureView);
        activity.findViewById(R.id.zoomIn).performClick();

        // path: three taps, east then south
        shadowOf(activity).clickMenuItem(R.id.menu_ruler_path);
        // The taps go 200 px east, then 300 px south, making a right angle at the second point.
        tap(activity, 100, 100);
        tap(activity, 300, 100);
        tap(activity, 300, 400);
        List<LatLng> points = measure.getPointList();
        double width = SphericalUtil.computeDistanceBetween(points.get(0), points.get(1));
        double height = SphericalUtil.computeDistanceBetween(points.get(1), points.get(2));
        assertTrue(width > 400 && height > 600);
        // textValue1 is the path length, width + height; textValue2 is the straight distance from
        // the first to the last point, hypot(width, height). With 400 m and 600 m these would be
        // 1000 m and about 721.11 m.
        assertEquals(width + height, number(activity, R.id.textValue1), 0.01);
        assertEquals(Math.hypot(width, height), number(activity, R.id.textValue2), 0.01);
        assertEquals(3, markers.size());
        assertEquals(points, ((Polyline) ((List<?>) get(map, "polylines")).get(0)).getPoints());
        // previous selects the corner, remove takes it out: the path runs straight; undo leaves one point
        activity.findViewById(R.id.buttonLeft).performClick();
        activity.findViewById(R.id.buttonRemove).performClick();
        // With the corner removed, only the end points remain, so the length and the straight
        // distance are both hypot(width, height).
        assertEquals(Math.hypot(width, height), number(activity, R.id.textValue1), 0.01);
        assertEquals(Math.hypot(width, height), number(activity, R.id.textValue2), 0.01);
        activity.findViewById(R.id.buttonUndo).performClick();
        assertEquals(1, markers.size());
        // With one point left, the length shows as zero with two decimals and a metre unit.
        assertEquals("0.00m", text(activity, R.id.textValue1));
        shadowOf(activity).clickMenuItem(R.id.menu_ruler_area);
        // A second ruler cannot start while one is open; only a toast appears.
        assertEquals(activity.getString(R.string.msg_already_running_measurer), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonClose).performClick();
        assertNotEquals(View.VISIBLE, measure.getVisibility());
        assertEquals(0, markers.size());

        // area: the four corners of a rectangle
        shadowOf(activity).clickMenuItem(R.id.menu_ruler_area);
        tap(activity, 100, 100);
        tap(activity, 300, 100);
        tap(activity, 300, 400);
        tap(activity, 100, 400);
        // The area is in hectares, m² / 10000, and the perimeter is 2 × (width + height): 400 m by
        // 600 m would give 24 ha and 2000 m.
        assertEquals(width * height / 10000, number(activity, R.id.textValue1), 0.01);
        assertEquals(2 * (width + height), number(activity, R.id.textValue2), 0.01);
        assertEquals(4, markers.size());
        assertEquals(1, ((List<?>) get(map, "polygons")).size());
    }

    @Test
    public void layerIsStoredAppliedAndReadOnTheNextStart() {
        Fixture.signIn();
        MaterialMapActivity activity = openMap();
        shadowOf(activity).clickMenuItem(R.id.menu_layer_sat);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE; the same value is stored under "mode".
        assertEquals(2, (int) get(get(activity, "map"), "mapType"));
        assertEquals(2, new PreferenceStore(activity).getInt("mode"));
        // A second map screen reads the stored value and starts with the same map type.
        MaterialMapActivity next = openMap();
        assertEquals(2, (int) get(get(next, "map"), "mapType"));

        // picked before the map is handed over: stored, and applied when it is
        ActivityController<MaterialMapActivity> screen = Robolectric.buildActivity(MaterialMapActivity.class).create();
        final MaterialMapActivity loading = screen.get();
        assertNull(get(loading, "map"));
        shadowOf(loading).clickMenuItem(R.id.menu_layer_terrain);
        screen.start().resume().visible();
        Fixture.idleUntil(() -> get(loading, "map") != null);
        // 3 is GoogleMap.MAP_TYPE_TERRAIN, applied once the map arrives.
        assertEquals(3, (int) get(get(loading, "map"), "mapType"));
    }
}
