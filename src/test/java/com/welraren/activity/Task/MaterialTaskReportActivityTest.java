/*
 * Tests the task report that follows a pause in navigation. The @Before method signs in, then
 * seeds fields, a crop, a season, a vehicle and two operations for the account and stores the
 * current selection. pausedTask saves a task with fixed statistics and a three-point path and
 * makes it the current task; openReport builds the screen and waits until its route overlay
 * exists. Tests then check the shown values, drive the camera and share intents through
 * Robolectric shadows, and press Upload, counting stub-server requests to see what was sent.
 * Upload status strings and the server-assigned task id carry state from one upload to the next
 * within a test.
 */
package com.welraren.activity.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelField;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelUserMarker;
import com.welraren.model.ModelVehicle;
import com.welraren.route.RouteLine;
import com.welraren.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** J41 the task report opened by the navigator's Pause: review, photo, share; J42 its upload. */
@RunWith(RobolectricTestRunner.class)
public class MaterialTaskReportActivityTest {

    /**
     * Path of the sync endpoint; tests read the last form posted to it to see the payload.
     */
    private static final String UPLOAD = "/api/upload/upload_data";
    private StubServer server;
    /**
     * The signed-in account id. Every model in these tests is saved under it, so the report finds
     * them.
     */
    private String account;

    @Before
    public void signIn() {
        server = Fixture.server();
        account = Fixture.signIn();
        // Two fields give the field spinner a real choice: the stored selection is f2 (South), and
        // upload picks row 0 (North).
        new ModelField(account, "f1", "North", "", "1", "1", "", "0").save();
        new ModelField(account, "f2", "South", "", "1", "1", "", "0").save();
        new ModelCrop(account, "c1", "Wheat").save();
        new ModelCropSeason(account, "s1", "c1", "2024", "", "").save();
        new ModelVehicle(account, "v1", "Tractor", "", "", "", "", "0").save();
        new ModelOperation(account, "o1", "Spraying").save();
        new ModelOperation(account, "o2", "Seeding").save();
        // the selection the map screen and the new-task dialog store
        MyApp.getSettings().setFieldId("f2");
        MyApp.getSettings().setCropSeasonId("s1");
        MyApp.getSettings().setVehicleId("v1");
        MyApp.getSettings().setOperationId("o2");
    }

    /** A task as the navigator saves it on Pause: statistics, the worked path, the current task. */
    private ModelTask pausedTask(String trackName, int workedTime) {
        // The id set here is local. A first upload replaces it with the server's id.
        ModelTask task = new ModelTask(account, TimeUtils.getCurrentTime());
        task.setTrackName(trackName);
        task.setWorkedTime(workedTime);
        // 120 seconds stopped is shown as 02:00.
        task.setStoppedTime(120);
        task.setWorkedArea(2.0);
        task.setMaxSpeed(12.5);
        task.setAvgSpeed(8.0);
        task.setWidth(6);
        RouteLine path = new RouteLine();
        path.addSegment(new RouteLine.RouteSegment(6, true));
        path.addPoint(new LatLng(48.0, 11.0));
        path.addPoint(new LatLng(48.001, 11.0));
        path.addPoint(new LatLng(48.001, 11.002));
        // The path is stored on the task as JSON. The report parses it for its overlay, which must
        // hold all three points.
        task.setRoute(path.toJson());
        task.save();
        // The report takes its task from this shared static, so it must be set before openReport.
        AppState.currentTask = task;
        return task;
    }

    private MaterialTaskReportActivity openReport() {
        // The intent is built from the application alone and names no task, so the report depends
        // on AppState.currentTask.
        Intent intent = MaterialTaskReportActivity.createIntent(RuntimeEnvironment.getApplication());
        MaterialTaskReportActivity report = Robolectric.buildActivity(MaterialTaskReportActivity.class, intent).setup().get();
        // Waiting until routeOverlay is set ensures the screen has loaded the task before any
        // assertion.
        Fixture.idleUntil(() -> report.routeOverlay != null);
        return report;
    }

    /** A small JPEG, as the camera writes it. */
    static void write(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 bitmap compressed at quality 90 is tiny but a valid JPEG, whose first byte
            // 0xFF the share test looks for.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A write failure becomes a test failure rather than a checked exception the callers
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void reportShowsTheTaskTakesPhotosAndSharesIt() {
        pausedTask("North seeding", 1800);
        MaterialTaskReportActivity report = openReport();
        assertEquals("South", ((Spinner) report.findViewById(R.id.spinnerField)).getSelectedItem());
        assertEquals("Seeding", ((Spinner) report.findViewById(R.id.spinnerOperation)).getSelectedItem());
        assertEquals("Tractor", ((Spinner) report.findViewById(R.id.spinnerVehicle)).getSelectedItem());
        assertEquals("2024 Wheat", ((Spinner) report.findViewById(R.id.spinnerCropSeason)).getSelectedItem());
        assertEquals("North seeding", text(report, R.id.editTrackName));
        assertEquals("Ann Field", text(report, R.id.textWorkerName));
        // The date uses the month/day/year pattern in the default locale, matching the screen.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), text(report, R.id.textTrackDate));
        assertEquals("6.0m", text(report, R.id.textWidth));
        assertEquals("12.5Km/h", text(report, R.id.textMaxSpeed));
        assertEquals("8.0", text(report, R.id.textSpeedAvg));
        // 1800 seconds worked is shown as 30:00 in minutes and seconds.
        assertEquals("30:00", text(report, R.id.textDuration));
        assertEquals("02:00", text(report, R.id.textStoppingTime));
        assertEquals("2.0", text(report, R.id.textArea));
        // An area of 2.0 over 1800 s, which is 0.5 h, gives a performance of 2.0 / 0.5 = 4.0.
        assertEquals("4.0", text(report, R.id.textPerformance));
        assertEquals(3, report.routeOverlay.getPolyline().getPoints().size());

        // the camera answers request 10 with the photo written to the path the report gave it
        report.findViewById(R.id.buttonTakePhoto).performClick();
        // The photo button starts an image-capture intent that carries the output URI the report
        // chose.
        Intent camera = shadowOf(report).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part: it writes the JPEG into the DroidGuide folder of external
        // storage, named after the URI's last path segment.
        write(new File(Environment.getExternalStorageDirectory(), "DroidGuide/" + photo.getLastPathSegment()));
        // The result is delivered as the answer to the camera intent, after which the photo list
        // has one row.
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, ((AdapterView<?>) report.findViewById(R.id.listPhotos)).getChildCount());

        // the device's media store, which keeps the shared picture
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The same stream is registered for rows 1 and 2 of the images table, so whichever row the
        // media-store insert gets, the written bytes land in picture.
        for (int row = 1; row <= 2; row++)
            shadowOf(report.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), picture);
        report.findViewById(R.id.buttonShareEmail).performClick();
        Intent share = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A first byte of 0xFF shows that the JPEG bytes were copied into the media store, not
        // only that a URI was attached.
        assertEquals((byte) 0xFF, picture.toByteArray()[0]);
        String summary = share.getStringExtra(Intent.EXTRA_TEXT);
        // Each summary line ends in a newline, so the checks include it to rule out partial
        // matches.
        assertTrue(summary, summary.contains("Track name: North seeding\n") && summary.contains("Field name: South\n")
                && summary.contains("Worker: Ann Field\n") && summary.contains("Duration: 30:00\n"));
        report.findViewById(R.id.buttonShareFacebook).performClick();
        // The Facebook button targets the Facebook app's package directly instead of offering a
        // chooser.
        assertEquals("com.facebook.katana", shadowOf(report).getNextStartedActivity().getComponent().getPackageName());
    }

    /** A task paused at once, before the navigator gave it a track name: no worked time, no name. */
    @Test
    public void taskWithoutNameOrWorkedTime() {
        // A task with zero area and zero worked time, so performance cannot come from dividing by
        // the duration.
        pausedTask("", 0).setWorkedArea(0);
        MaterialTaskReportActivity report = openReport();
        // With nothing worked, the report shows 0.0 rather than a division result.
        assertEquals("0.0", text(report, R.id.textPerformance));
        ((Spinner) report.findViewById(R.id.spinnerOperation)).setSelection(0);
        // Idling runs the spinner listener. With the track name empty, it fills the name with the
        // chosen operation, Spraying at row 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spraying", text(report, R.id.editTrackName));
    }

    /** A marker dropped on the task in the navigator, with a photo when given. */
    private ModelUserMarker marker(ModelTask task, String note, boolean photo) {
        // The marker is keyed by account, time and the task's id at this moment.
        ModelUserMarker marker = new ModelUserMarker(account, TimeUtils.getCurrentTime(), task.getTaskId());
        marker.setLatLng(new LatLng(48.0005, 11.0));
        marker.setNote(note);
        if (photo) {
            // The photo goes in the cache directory, and only its path is stored on the marker for
            // the upload to send.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "marker.jpg");
            write(file);
            marker.setImage(file.getPath());
        }
        marker.save();
        return marker;
    }

    /** Opens the report, notes a text, picks the field North, presses Upload, waits for the screen to close. */
    private int upload(String notes) {
        // Taking the request count first means only this upload's requests are counted.
        int before = server.requests().size();
        MaterialTaskReportActivity report = openReport();
        ((TextView) report.findViewById(R.id.editNotes)).setText(notes);
        ((Spinner) report.findViewById(R.id.spinnerField)).setSelection(0);
        // Idling runs the field spinner's listener, so the North choice is in effect before Upload
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        report.findViewById(R.id.buttonUpload).performClick();
        // The screen finishes only after the server replies, so waiting for it means the upload is
        // complete.
        Fixture.idleUntil(() -> report.isFinishing());
        return server.requests().size() - before; // requests sent
    }

    @Test
    public void uploadInsertsThenUpdatesTheTaskAndItsMarkers() throws Exception {
        ModelTask task = pausedTask("North seeding", 1800);
        String localId = task.getTaskId();
        marker(task, "stone", true);

        // a new task: the task, then its new marker with the photo, both as INSERT
        assertEquals(2, upload("first pass"));
        String taskId = task.getTaskId();
        // The server assigns a new id that replaces the local one on the task.
        assertFalse(taskId.equals(localId));
        assertTrue(task.getUploaded());
        // Status "2" marks a record as sent; the marker below carries the same value.
        assertEquals("2", task.getUploadStatus());
        ModelTask stored = ModelTask.getTask(taskId);
        assertEquals("first pass", stored.getNotes());
        // The field is f1 because spinner row 0 overrides the stored f2; the other ids come from
        // the stored selection.
        assertEquals("o2 f1 v1 s1 Ann Field North seeding", stored.getOperationId() + " " + stored.getFieldId() + " "
                + stored.getVehicleId() + " " + stored.getCropSeasonId() + " " + stored.getWorkerName() + " " + stored.getTrackName());
        ModelUserMarker stone = task.getMarkers().get(0);
        assertEquals("2", stone.getUploadStatus());
        String sent = server.lastForm(UPLOAD).get("sync_data");
        assertTrue(sent, sent.contains("\"action\":\"INSERT\"") && sent.contains("\"g_task_id\":\"" + taskId + "\""));
        // The server serves the marker photo back under /images/<uid>.jpg, which proves the image
        // reached it.
        HttpURLConnection image = (HttpURLConnection) new URL(server.baseUrl() + "/images/" + stone.getUid() + ".jpg").openConnection();
        assertEquals(200, image.getResponseCode());

        // opened again from the task list and changed in the navigator: the task alone as UPDATE
        task.setUploadStatus("1");
        assertEquals(1, upload("second pass"));
        sent = server.lastForm(UPLOAD).get("sync_data");
        assertTrue(sent, sent.contains("\"action\":\"UPDATE\"") && sent.contains("\"note\":\"second pass\""));
        // An update keeps the server-assigned id.
        assertEquals(taskId, task.getTaskId());

        // paused again after the upload: the changed marker as UPDATE, the new one as INSERT
        stone.setNote("big stone");
        // Marks the edited marker as changed so the next upload sends it as an UPDATE.
        stone.setUploadStatus("1");
        stone.save();
        marker(task, "gate", false);
        // Two requests: one carrying the new gate marker and one carrying the updated stone
        // marker.
        assertEquals(2, upload("third pass"));
        sent = server.lastForm(UPLOAD).get("sync_data");
        // The last form holds the stone update and no gate marker, so the gate insert went in the
        // other request.
        assertTrue(sent, sent.contains("\"action\":\"UPDATE\"") && sent.contains(stone.getUid()) && !sent.contains("gate"));
        for (ModelUserMarker marker : task.getMarkers())
            assertEquals("2", marker.getUploadStatus());
        assertEquals(2, task.getMarkers().size());
    }

    @Test
    public void markerNotesBeyondAsciiReachTheServer() {
        ModelTask task = pausedTask("North seeding", 1800);
        marker(task, "Stein am Südrand", false);
        assertEquals(2, upload("first pass"));
        String sent = server.lastForm(UPLOAD).get("sync_data");
        // The note with a non-ASCII letter arrives unchanged in the sync data, so the form
        // encoding keeps those characters.
        assertTrue(sent, sent.contains("\"notes\":\"Stein am Südrand\""));
    }

    /** The server refuses the upload (an account it does not know): the screen closes, the report is kept unsent. */
    @Test
    public void refusedUploadClosesTheScreenAndKeepsTheReport() {
        ModelTask task = pausedTask("North seeding", 1800);
        MaterialTaskReportActivity report = openReport();
        ((TextView) report.findViewById(R.id.editNotes)).setText("refused");
        // Switches to an account the server does not know. The operation is saved again under that
        // account, so the report still finds o2.
        MyApp.getUserProfile().setAccountId("999");
        new ModelOperation("999", "o2", "Seeding").save();
        report.findViewById(R.id.buttonUpload).performClick();
        Fixture.idleUntil(() -> report.isFinishing());
        // A refused upload still closes the screen but shows the failure toast.
        assertTrue(ShadowToast.showedToast(report.getString(R.string.msg_failed_upload)));
        // The task is reloaded from storage by row id, to check what was actually kept.
        ModelTask stored = ModelTask.findById(ModelTask.class, task.getId());
        assertFalse(stored.getUploaded());
        assertEquals("refused", stored.getNotes());
    }

    @Test
    public void offlineUploadLeavesTheTaskForTheBackgroundUpload() {
        // Network access is turned off for this test.
        Fixture.offline();
        ModelTask task = pausedTask("Seeding001", 1800);
        // Offline, pressing Upload sends no requests at all.
        assertEquals(0, upload("offline"));
        // The task stays queued for the background upload, with the notes typed on the report
        // already saved.
        assertEquals(task.getTaskId(), ModelTask.getAllForUpload().get(0).getTaskId());
        assertEquals("offline", ModelTask.getAllForUpload().get(0).getNotes());
    }
}
