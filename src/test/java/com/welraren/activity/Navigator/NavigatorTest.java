/*
 * Drives MaterialNavigatorActivity under Robolectric through recording, A-B guidance, resuming,
 * working width, sections, alarms, markers and map controls. A shared setup stores one square
 * field, a vehicle, a crop season and an operation, and chooses them in the settings. Helpers then
 * open the screen, press its controls, and feed positions and status by sending the app's location
 * broadcasts. Positions are given in metres east and north of a fixed origin and turned into
 * degrees. The tests then read what the screen shows, what AppState holds, and the ModelTask saved
 * when Back is pressed.
 */
package com.welraren.activity.Navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.PrefKeys;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Task.MaterialTaskReportActivity;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.ModelVehicle;
import com.welraren.model.SectionData;
import com.welraren.util.LatLngJson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The navigator (J33-J40), opened as the map and the task list open it, fed positions as MyService sends them. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    /**
     * The origin lies inside the field outline built below, just north-east of its south-west
     * corner.
     */
    static final double LAT = 47.001, LNG = 8.001;
    /**
     * These are degrees per metre. A degree of latitude is taken as 111195 m, and a degree of
     * longitude shrinks by the cosine of the latitude. At 47.001° that is about 75830 m, so 100 m
     * east adds about 0.00132° of longitude.
     */
    static final double M_LAT = 1 / 111195.0, M_LNG = 1 / (111195.0 * Math.cos(Math.toRadians(LAT)));

    @Before
    public void chooseFieldVehicleSeason() throws Exception {
        String account = Fixture.signIn();
        // A square 0.01° on a side, about 1.1 km north to south and 0.76 km east to west, which
        // holds every drive below.
        List<LatLng> outline = Arrays.asList(new LatLng(47, 8), new LatLng(47, 8.01), new LatLng(47.01, 8.01), new LatLng(47.01, 8));
        // The outline is stored as an encoded polyline inside a geometry array, the same shape
        // SyncTest's uploaded fields carry.
        String shape = new JSONObject().put("geometry", new JSONArray().put(LatLngJson.encodePolyline(outline))).toString();
        new ModelField(account, "f1", "North", "", "", "", shape, "0").save();
        new ModelVehicle(account, "v1", "Tractor", "1", "1", "0", "", "0").save();
        new ModelCropSeason(account, "c1", "1", "2024", "", "").save();
        new ModelOperation(account, "o1", "Spraying").save();
        AppSettings settings = MyApp.getSettings();
        settings.setFieldId("f1");
        settings.setVehicleId("v1");
        settings.setCropSeasonId("c1");
        settings.setOperationId("o1");
    }

    static MaterialNavigatorActivity open(int mode) {
        return openScreen(mode).get();
    }

    static ActivityController<MaterialNavigatorActivity> openScreen(int mode) {
        // Cleared first, so the wait below ends only when this screen's map is set, not on a map
        // left by an earlier screen.
        AppState.map = null;
        Intent intent = MaterialNavigatorActivity.createIntent(RuntimeEnvironment.getApplication(), mode);
        ActivityController<MaterialNavigatorActivity> screen = Robolectric.buildActivity(MaterialNavigatorActivity.class, intent).setup();
        Fixture.idleUntil(() -> AppState.map != null);
        return screen;
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap: the control panels answer touches, not clicks. */
    static void tap(Activity screen, int id) {
        Fixture.tap(screen.findViewById(id));
    }

    /** A position east and north of (LAT, LNG) in metres, broadcast exactly as MyService sends it. */
    static void drive(double east, double north, double heading) {
        Intent intent = new Intent("com.welraren.updateloc");
        // North moves the latitude and east the longitude. For example, drive(100, 0, 90) puts the
        // fix 100 m due east, heading east.
        intent.putExtra(PrefKeys.KEY_LAT, LAT + north * M_LAT);
        intent.putExtra(PrefKeys.KEY_LNG, LNG + east * M_LNG);
        intent.putExtra(PrefKeys.KEY_DIR, heading);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the second status broadcast with speed, DOP and satellite counts. The DOP here always
     * reads 0.9, which the screen shows as "DOP: 0.9".
     */
    static void status(double speed) {
        Intent intent = new Intent("com.welraren.updateloc1");
        intent.putExtra(PrefKeys.KEY_SPEED, speed);
        intent.putExtra(PrefKeys.KEY_DOP, "0.9");
        intent.putExtra(PrefKeys.KEY_SAT_ALL, 8);
        intent.putExtra(PrefKeys.KEY_SAT_FIXED, 6);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static double guide(Activity screen) {
        // The guide text is a distance with an "m" suffix, and stripping it leaves the metres off
        // the line.
        return Double.parseDouble(text(screen, R.id.textInfo).replace("m", ""));
    }

    static boolean lit(Activity screen, int arrowId) {
        // An arrow counts as lit when its colour filter is anything but the black SRC_ATOP filter,
        // and that includes having no filter at all.
        PorterDuffColorFilter black = new PorterDuffColorFilter(
                screen.getResources().getColor(R.color.color_black), PorterDuff.Mode.SRC_ATOP);
        return !black.equals(((ImageView) screen.findViewById(arrowId)).getColorFilter());
    }

    /** A new task, started, with A at the origin and B 100 m east. */
    static MaterialNavigatorActivity startOnAbLine() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        click(nav, R.id.buttonStart);
        // Each tap on the AB panel takes the last broadcast position, so a drive must come before
        // each tap.
        drive(0, 0, 90);
        tap(nav, R.id.layoutAB);                                // A
        drive(100, 0, 90);
        tap(nav, R.id.layoutAB);                                // B
        return nav;
    }

    static ModelTask back(MaterialNavigatorActivity nav) {
        // Back saves the task. The tests expect a single stored task, so the first one is the one
        // just saved.
        nav.onBackPressed();
        return ModelTask.getAll().get(0);
    }

    @Test
    public void recordTheWorkAndPauseOpensTheReport() {
        AppState.ready = false;
        MaterialMapActivity mapScreen = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        click(mapScreen, R.id.buttonStart);
        final MaterialNavigatorActivity nav = Fixture.follow(mapScreen, MaterialNavigatorActivity.class);
        Fixture.idleUntil(() -> AppState.map != null);
        click(nav, R.id.buttonStart);
        final MaterialControlView control = (MaterialControlView) nav.findViewById(R.id.controlView);
        // Twenty-one fixes 5 m apart from 0 to 100 m east. With integer division the speed is 12 +
        // i / 10, which reaches 22 at i = 100, the maximum asserted below.
        for (int i = 0; i <= 100; i += 5) {
            drive(i, 0, 90);
            status(12 + i / 10);
        }
        // A timer counts the work time, so the test waits until it has ticked at least once.
        Fixture.idleUntil(() -> control.getTime() > 0);
        assertEquals("DOP: 0.9", text(nav, R.id.textDOP));
        assertEquals(22.0, control.getMaxSpeed(), 0.01);
        assertEquals(0.1, control.getArea(), 0.002);            // 100 m x 10 m

        // A second click on Start pauses the work, which saves the task and opens the report
        // screen.
        click(nav, R.id.buttonStart);
        MaterialTaskReportActivity report = Fixture.follow(nav, MaterialTaskReportActivity.class);
        ModelTask task = ModelTask.getAll().get(0);
        // The track name joins the operation chosen in setup with a three-digit count, and the
        // worker name comes from the signed-in profile.
        assertEquals("Spraying001", task.getTrackName());
        assertEquals("Ann Field", task.getWorkerName());
        assertEquals(22.0, task.getMaxSpeed(), 0.01);
        assertEquals(0.1, task.getWorkedArea(), 0.002);
        assertTrue(task.getWorkedTime() > 0);
        // Every fix lay on the origin's latitude, so the recorded route must hold that value as a
        // lat entry.
        assertTrue(task.getRoute().contains("\"lat\":" + LAT));
        // The report works on AppState.currentTask, which must be the task just saved.
        assertEquals(task.getTaskId(), AppState.currentTask.getTaskId());
        assertEquals("Spraying001", text(report, R.id.editTrackName));
    }

    @Test
    public void abLinesGuideTheDriverAndGrowAtTheEdge() throws Exception {
        MaterialNavigatorActivity nav = startOnAbLine();      // base line and one line each side
        // North of a line driven eastwards is its left side, so the driver has to steer right.
        drive(110, 3, 90);                                      // 3 m left of the line, driving on
        assertEquals(3, guide(nav), 0.11);
        assertTrue(lit(nav, R.id.arrowRight1) && !lit(nav, R.id.arrowLeft1));
        drive(90, 3, -90);                                      // same side, driving back: steer the other way
        assertTrue(lit(nav, R.id.arrowLeft1) && !lit(nav, R.id.arrowRight1));
        drive(80, 12, -90);                                     // nearing the outermost line adds one beyond it
        ModelTask task = back(nav);
        assertEquals(3, task.getLeftCount());
        assertEquals(1, task.getRightCount());
        // B is stored as the second recorded point, 100 m east of the origin, and the line is
        // flagged straight.
        List<LatLng> ab = LatLngJson.parseLatLngs(task.getRouteRecorded());
        assertEquals(LNG + 100 * M_LNG, ab.get(1).longitude, 1e-9);
        assertTrue(task.isStraight());
    }

    @Test
    public void backgroundUploadBetweenTwoSavesKeepsTheServerRecord() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        click(nav, R.id.buttonStart);
        drive(0, 0, 90);
        drive(20, 0, 90);
        click(nav, R.id.buttonStart);                           // pause saves the task
        // the background upload pass of the CaptureService that the navigator started
        Fixture.runCaptureServiceUntil(() -> ModelTask.getAll().get(0).getUploaded());
        // After the upload the local task carries the id the server returned.
        String serverId = ModelTask.getAll().get(0).getTaskId();
        click(nav, R.id.buttonStart);                           // on with the work
        drive(40, 0, 90);
        ModelTask task = back(nav);
        // Saving again after the upload must keep that server id rather than restore the local
        // one. The task is also flagged for upload once more.
        assertEquals(serverId, task.getTaskId());               // SLIP-TASKRACE
        assertEquals("1", task.getUploadStatus());
        assertFalse(task.getUploaded());
    }

    @Test
    public void savedTaskResumesWhereWorkStopped() {
        MaterialNavigatorActivity nav = startOnAbLine();
        // A turn north at 105 m east puts the fix on the neighbouring line, 10 m north, followed
        // by two fixes westwards along it.
        drive(105, 10, 0);                                      // turning onto the next line
        drive(100, 10, -90);
        drive(90, 10, -90);
        ModelTask saved = back(nav);                            // Back saves the task

        AppState.currentTask = saved;                           // as a tap in the task list does
        // Edit mode takes AppState.currentTask and places the camera on its last fix, 90 m east,
        // facing -90°, which is west.
        MaterialNavigatorActivity resumed = open(MaterialNavigatorActivity.MODE_EDIT);
        CameraPosition camera = AppState.map.getCameraPosition();
        assertEquals(LNG + 90 * M_LNG, camera.target.longitude, 1e-9);
        assertEquals(-90, camera.bearing, 0.1);                 // the heading of the last step, not its length
        click(resumed, R.id.buttonStart);
        // Driving west at 9 m north is 1 m from the line at 10 m north, so the guide reads 1.
        drive(80, 9, -90);
        assertEquals(1, guide(resumed), 0.11);                  // the restored line 10 m left of A-B
        // Resuming and saving again must keep the number of lines on the left.
        assertEquals(saved.getLeftCount(), back(resumed).getLeftCount());
    }

    /** A new task in curve mode, started, with A at the origin. */
    static MaterialNavigatorActivity startCurveAtA() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        // The straight-mode panel switches to curve mode before anything is recorded.
        tap(nav, R.id.layoutStraightMode);                      // curve
        click(nav, R.id.buttonStart);
        drive(0, 0, 90);
        tap(nav, R.id.layoutAB);                                // A
        return nav;
    }

    @Test
    public void curvedAbLineIsRecordedBetweenAAndB() {
        MaterialNavigatorActivity nav = startCurveAtA();
        // Ten fixes along north = east² / 200 in metres, for example (60, 18) and (70, 24.5), all
        // taken between the taps for A and B.
        for (int i = 1; i <= 10; i++)
            drive(i * 10, i * i / 2.0, 80);
        tap(nav, R.id.layoutAB);
        drive(60, 23, 80);                                      // 5 m north of the curve at 60 m east
        // The nearest stretch climbs 6.5 m over 10 m. So a point 5 m north of it lies 5 × 10 /
        // √(100 + 42.25) ≈ 4.19 m from it, measured square to the curve.
        assertEquals(4.2, guide(nav), 0.15);                    // square to the curve's 60-70 m stretch
        ModelTask task = back(nav);
        assertFalse(task.isStraight());
        // A at the origin plus the ten fixes make the eleven recorded points.
        assertEquals(11, LatLngJson.parseLatLngs(task.getRouteRecorded()).size());
        assertTrue(task.getLeftCount() >= 1 && task.getRightCount() >= 1);
    }

    @Test
    public void clearedCurvedAbLineIsNotSaved() {
        MaterialNavigatorActivity nav = startCurveAtA();
        drive(50, 5, 80);
        drive(100, 20, 80);
        tap(nav, R.id.layoutAB);                                // B: the curve and a line each side
        tap(nav, R.id.layoutAB);                                // AB -> none: the lines go
        drive(110, 22, 80);
        ModelTask task = back(nav);
        assertEquals("", task.getRouteRecorded());              // no guide comes back on resume
        assertEquals(0, task.getLeftCount() + task.getRightCount());
    }

    @Test
    public void fixAbMovesTheLinesThroughThePosition() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        click(nav, R.id.buttonStart);
        drive(0, 0, 90);
        tap(nav, R.id.layoutAB);
        tap(nav, R.id.layoutFixAB);                             // only A: nothing to move (SLIP-SHIFTNPE)
        drive(100, 0, 90);
        tap(nav, R.id.layoutAB);
        // The fix is 4 m north of the line from A to B, which runs along 0 m north, so the guide
        // shows 4.
        drive(120, 4, 90);
        assertEquals(4, guide(nav), 0.11);
        // Fix AB shifts the base line to run through the current fix at 4 m north, so the next fix
        // on that latitude reads 0.
        tap(nav, R.id.layoutFixAB);
        drive(125, 4, 90);
        assertEquals(0, guide(nav), 0.11);
        drive(130, 24, 90);                                     // on the outermost line: one more beyond it
        // 34 m north is 30 m, three 10 m spacings, from the moved line at 4 m. Against the old
        // lines at 0, 10, 20 and 30 m it would read 4.
        drive(135, 34, 90);
        assertEquals(0, guide(nav), 0.11);                      // 30 m from the moved line, not the old one
        tap(nav, R.id.layoutAB);                                // AB -> none
        drive(140, 50, 90);
        tap(nav, R.id.layoutAB);                                // a new A
        drive(145, 55, 90);
        tap(nav, R.id.layoutFixAB);                             // no old line to move it along
        // The last A, set at 50 m north, stays where it was taken, even though Fix AB was tapped 5
        // m further on.
        List<LatLng> ab = LatLngJson.parseLatLngs(back(nav).getRouteRecorded());
        assertEquals(LAT + 50 * M_LAT, ab.get(0).latitude, 1e-6);
    }

    @Test
    public void widthPanelSetsTheWorkingWidth() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        tap(nav, R.id.layoutWidth);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.editData)).setText("12.5");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("12.5m", text(nav, R.id.textWidth));
        click(nav, R.id.buttonStart);
        drive(0, 0, 90);
        drive(100, 0, 90);
        status(10);
        // 12.5 m over 100 m is 1250 m², which is 0.125 on the scale where 100 m × 10 m gave 0.1.
        assertEquals(0.125, ((MaterialControlView) nav.findViewById(R.id.controlView)).getArea(), 0.003);
        assertEquals(12.5, back(nav).getWidth(), 0);
        MaterialNavigatorActivity resumed = open(MaterialNavigatorActivity.MODE_EDIT);
        assertTrue(back(resumed).getRoute().contains("\"w\":12.5,"));     // saved again, the swath keeps its width
    }

    static String sprays(Activity screen) {
        String states = "";
        for (int id : new int[]{R.id.imageSpray0, R.id.imageSpray1, R.id.imageSpray2}) {
            int image = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Removing the navigation_spray_ prefix and any _digits part leaves the state word the
            // tests compare, one word for each section.
            states += screen.getResources().getResourceEntryName(image).replaceAll("navigation_spray_|_\\d+", "") + " ";
        }
        return states.trim();
    }

    @Test
    public void sectionsSwitchOffOverGroundAlreadyCovered() {
        // Three sections of 400 add up to the 1200 total, which the screen shows as 12.0m.
        new SectionData(50, 1200, new int[]{400, 400, 400}).save();    // as the section settings store them
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        assertEquals("12.0m", text(nav, R.id.textWidth));       // the sections' total
        assertEquals("on on on", sprays(nav));
        click(nav, R.id.buttonStart);
        for (int i = 0; i <= 60; i += 3)
            drive(i, 0, 90);
        for (int i = 57; i >= 21; i -= 3)
            drive(i, 8, -90);                                   // back, overlapping the first pass by 4 m on the left
        assertEquals("off on on", sprays(nav));
        click(nav, R.id.imageOn);                               // spraying off
        assertEquals("disabled disabled disabled", sprays(nav));
        drive(18, 8, -90);
        String route = back(nav).getRoute();
        // The route stores each stretch with its width and a spraying flag, and the sprayed
        // stretch must come before the unsprayed one.
        assertTrue(route.indexOf("\"w\":12,\"t\":true") < route.indexOf("\"w\":12,\"t\":false"));
    }

    static boolean sounding(MaterialNavigatorActivity nav) {
        // Each link of the chain can be null before any alarm has played, so every one is checked.
        return nav.alarm.player != null && nav.alarm.player.player != null && nav.alarm.player.player.isPlaying();
    }

    @Test
    public void alarmsSoundAndMuteSilencesThem() {
        AppSettings settings = MyApp.getSettings();
        settings.setSpeedAlarm(true);
        settings.setSpeedAlarmLimit(15);                        // speed alarm from 15 km/h
        settings.setBarAlarm(true);
        settings.setBarAlarmDistance(2);                        // guide alarm from 2 m off the line
        // Giving every source an empty MediaInfo lets the shadow MediaPlayer prepare and play any
        // sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());   // the host plays sounds
        MaterialNavigatorActivity nav = startOnAbLine();
        // 20 km/h is above the 15 km/h limit, so the speed alarm starts.
        status(20);
        assertTrue(sounding(nav));
        drive(110, 0.5, 90);                                    // on the line: the guide's all-clear
        // The guide's all-clear at 0.5 m does not stop the speed alarm that is still running.
        assertTrue(sounding(nav));
        tap(nav, R.id.layoutAlarm);
        assertFalse(sounding(nav));
        status(20);
        drive(115, 0.5, 90);
        status(20);
        assertFalse(sounding(nav));                             // muted for 5 s (SLIP-MUTE)
        // Advancing the main looper's clock by 5 s ends the mute, so the next over-speed status
        // sounds again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        status(20);
        assertTrue(sounding(nav));
        // 10 km/h is under the limit, which stops the speed alarm.
        status(10);
        assertFalse(sounding(nav));
        drive(120, 3, 90);                                      // 3 m off the line
        // 3 m is beyond the 2 m guide distance. The speed all-clear that follows leaves this guide
        // alarm sounding.
        assertTrue(sounding(nav));
        status(10);                                             // the speed's all-clear
        assertTrue(sounding(nav));
        back(nav);
    }

    @Test
    public void markerGetsANoteAndAPhoto() {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        click(nav, R.id.buttonStart);
        drive(10, 10, 90);
        // The marker panel opens a DialogFragment tagged "dialog", and its edit button opens a
        // MaterialDialog for the note.
        tap(nav, R.id.layoutMarker);
        android.app.DialogFragment dialog = (android.app.DialogFragment) nav.getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.buttonEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.editData)).setText("stone");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        dialog.getView().findViewById(R.id.buttonCamera).performClick();
        Intent camera = shadowOf(nav).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera result comes back with no data, so the screen must rely on the output
        // location it gave the camera.
        shadowOf(nav).receiveResult(camera, Activity.RESULT_OK, null);
        dialog.getView().findViewById(R.id.buttonOK).performClick();
        ModelUserMarker marker = ModelTask.getAll().get(0).getMarkers().get(0);
        // The task's first marker is named 1, and its position is the last fix, 10 m north of the
        // origin.
        assertEquals("1", marker.getName());
        assertEquals("stone", marker.getNote());
        assertTrue(marker.getImage().endsWith(".jpg"));
        assertEquals(LAT + 10 * M_LAT, marker.getLatLng().latitude, 1e-9);
        // tapped on the map, the saved marker opens again with its photo showing
        View map = nav.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // An ACTION_UP at the centre of the map view is taken as a tap on the map at that point.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (android.app.DialogFragment) nav.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.imagePhoto).getVisibility());
        back(nav);
    }

    @Test
    public void markerPhotoIsKeptWhenTheScreenIsRecreatedMeanwhile() {
        ActivityController<MaterialNavigatorActivity> screen = openScreen(MaterialNavigatorActivity.MODE_NEW);
        MaterialNavigatorActivity nav = screen.get();
        click(nav, R.id.buttonStart);
        drive(10, 10, 90);
        tap(nav, R.id.layoutMarker);
        android.app.DialogFragment dialog = (android.app.DialogFragment) nav.getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.buttonCamera).performClick();
        Intent camera = shadowOf(nav).getNextStartedActivityForResult().intent;
        // Recreating destroys the screen and its fragments. The result then reaches a new
        // instance, which must still know which marker and photo file it was waiting for.
        nav = screen.recreate().get();                          // turned while the camera app is in front
        shadowOf(nav).receiveResult(camera, Activity.RESULT_OK, null);
        dialog = (android.app.DialogFragment) nav.getFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.buttonOK).performClick();
        String image = ModelUserMarker.listAll(ModelUserMarker.class).get(0).getImage();
        // String.valueOf still gives a failure message when image is null.
        assertTrue(String.valueOf(image), image != null && image.endsWith(".jpg"));
    }

    @Test
    public void destroyedScreenEndsItsTimers() throws Exception {
        // Threads that exist before the screen opens are excluded, so only the timers it starts
        // are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MaterialNavigatorActivity> screen = openScreen(MaterialNavigatorActivity.MODE_NEW);
        click(screen.get(), R.id.buttonStart);                  // running: work time and autosave
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.welraren.gps.disabled").putExtra("status", true));
        shadowOf(Looper.getMainLooper()).idle();                // the GPS icon animates
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
                timers.add(thread);
        assertEquals(4, timers.size());                         // work time, autosave, network check, GPS icon
        screen.pause().stop().destroy();                        // turned while running
        for (Thread thread : timers) {
            // Each timer thread gets one second to finish after destroy before the test fails.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void mapControlsAndStatus() throws Exception {
        MaterialNavigatorActivity nav = open(MaterialNavigatorActivity.MODE_NEW);
        CameraPosition camera = AppState.map.getCameraPosition();
        // The zoom buttons step by one level, so zooming out and then in returns to the starting
        // zoom.
        click(nav, R.id.zoomOut);
        assertEquals(camera.zoom - 1, AppState.map.getCameraPosition().zoom, 0.1);
        click(nav, R.id.zoomIn);
        assertEquals(camera.zoom, AppState.map.getCameraPosition().zoom, 0.1);
        ((SeekBar) nav.findViewById(R.id.seekBar)).setProgress(180);
        // The seek bar's progress sets the camera zoom directly.
        assertEquals(18.1f, AppState.map.getCameraPosition().zoom, 0.01);
        // The dimension button tilts the camera to 90° and changes its label to the 3D string.
        click(nav, R.id.buttonDimension);
        assertEquals(90f, AppState.map.getCameraPosition().tilt, 0);
        assertEquals(nav.getString(R.string.string_3d), text(nav, R.id.buttonDimension));
        click(nav, R.id.buttonStart);                           // running: 3D, locked, following
        drive(5, 5, 45);
        // While running and following, the camera takes the bearing and position of each fix.
        assertEquals(45f, AppState.map.getCameraPosition().bearing, 0);
        assertEquals(LAT + 5 * M_LAT, AppState.map.getCameraPosition().target.latitude, 1e-9);
        // Lock stops the camera from following, so the target stays at 5 m north after a fix at 10
        // m.
        click(nav, R.id.buttonLock);
        drive(10, 10, 45);
        assertEquals(LAT + 5 * M_LAT, AppState.map.getCameraPosition().target.latitude, 1e-9);
        click(nav, R.id.buttonMapping);                         // mapping off: nothing recorded
        drive(15, 10, 45);
        drive(17, 10, 45);
        click(nav, R.id.buttonMapping);                         // on again: a new segment from here
        drive(20, 10, 90);
        status(5);
        assertEquals("DOP: 0.9", text(nav, R.id.textDOP));
        assertEquals("DEMO", text(nav, R.id.textMode));
        String route = back(nav).getRoute();
        // Two segments come back. The fix at 15 m, taken while mapping was off, is missing. The
        // fix at 17 m, the last one before mapping resumed, starts the new segment.
        assertEquals(2, new JSONObject(route).getJSONArray("a").length());
        assertFalse(route.contains("\"lng\":" + (LNG + 15 * M_LNG)));
        assertTrue(route.contains("\"lng\":" + (LNG + 17 * M_LNG)));
    }
}
