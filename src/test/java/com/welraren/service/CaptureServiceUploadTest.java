/*
 * Robolectric tests of the capture service's upload pass against StubServer. The first test saves
 * a crop season while HttpClientHelper.baseUrl points where the stub gives no readable answer,
 * makes it the current season and records a task against it, then lets the service upload. The
 * server's season id must then replace the local one in the season, the settings and the task. The
 * second test saves one record of each type for an account the server refuses and waits for six
 * upload requests; every record must still be waiting for upload after them.
 */
package com.welraren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Map.SecondCropListActivity;
import com.welraren.model.ModelClient;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;
import com.welraren.network.HttpClientHelper;
import com.welraren.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubserver.StubServer;

/** J56: records made while the server cannot be reached get their server ids from the background upload. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServiceUploadTest {

    @Test
    public void seasonSavedOnFailedUploadGetsServerIdAndItsTasksFollow() {
        StubServer server = Fixture.server();
        String account = Fixture.signIn();
        new ModelCrop(account, "2", "Corn").save();

        // the server answers nothing the app can read: the new season is kept on the device
        HttpClientHelper.baseUrl = server.baseUrl() + "/unreachable";
        // setup takes the activity through resume, so its options menu exists for clickMenuItem.
        SecondCropListActivity list = Robolectric.buildActivity(SecondCropListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editStart)).setText("2024-03-01");
        ((EditText) dialog.findViewById(R.id.editEnd)).setText("2024-09-30");
        ((EditText) dialog.findViewById(R.id.editYear)).setText("2024");
        dialog.findViewById(R.id.buttonMyStart).performClick();
        // The test reads the saved season only after the dialog has closed.
        Fixture.idleUntil(() -> !dialog.isShowing());
        // The failed upload leaves the season as the one record waiting; its uid is the local id.
        ModelCropSeason season = ModelCropSeason.getAllForUpload().get(0);
        String localId = season.getUid();

        // chosen as the current season, and a task recorded against it
        MyApp.getSettings().setCropSeasonId(localId);
        // The current time is the task's local id; the asserts expect the server to give it
        // another.
        String localTask = TimeUtils.getCurrentTime();
        ModelTask task = new ModelTask(account, localTask);
        task.setCropSeasonId(localId);
        task.save();

        // the service's upload pass, once the server answers again, with the services started as on boot
        Fixture.server();
        ServiceReceiver.startServices(RuntimeEnvironment.getApplication());
        // Ends once the task is uploaded, which the asserts below expect only after its season was
        // sent.
        Fixture.runCaptureServiceUntil(() -> ModelTask.getAll().get(0).getUploaded());

        season = ModelCropSeason.getAll().get(0);
        assertTrue(season.isUploaded());
        assertNotEquals(localId, season.getUid());
        assertEquals(season.getUid(), MyApp.getSettings().getCropSeasonId());
        task = ModelTask.getAll().get(0);
        assertEquals(season.getUid(), task.getCropSeasonId());
        assertTrue(task.getUploaded());
        assertNotEquals(localTask, task.getTaskId());
        // the task went up after its season, with the season's server id
        assertTrue(server.lastForm("/api/upload/upload_data").get("sync_data")
                .contains("\"crop_season_id\":\"" + season.getUid() + "\""));
    }

    /** Records the server refuses (an account it does not know) stay unsent, and the pass goes on with the rest. */
    @Test
    public void refusedRecordsStayUnsentAndThePassGoesOn() {
        StubServer server = Fixture.server();
        MyApp.getUserProfile().setAccountId("999");
        new ModelClient("999", "c1", "Smith").save();
        new ModelFarm("999", "f1", "North farm", "c1").save();
        new ModelCropSeason("999", "s1", "2", "2024", "", "").save();
        new ModelVehicle("999", "v1", "Tractor", "1", "1", "0", "", "0").save();
        new ModelField("999", "d1", "North", "f1", "1", "1", "", "0").save();
        new ModelTask("999", TimeUtils.getCurrentTime()).save();

        // Counted from here so earlier requests are left out; six is one request per type saved
        // above.
        int before = uploads(server);
        ServiceReceiver.startServices(RuntimeEnvironment.getApplication());
        Fixture.runCaptureServiceUntil(() -> uploads(server) - before == 6);
        // Every table still holds its record for upload; the task's id is the time it was made, so
        // its count is checked instead.
        assertEquals("c1 f1 s1 v1 d1 1", ModelClient.getAllForUpload().get(0).getUid() + " " + ModelFarm.getAllForUpload().get(0).getUid()
                + " " + ModelCropSeason.getAllForUpload().get(0).getUid() + " " + ModelVehicle.getAllForUpload().get(0).getUid()
                + " " + ModelField.getAllForUpload().get(0).getUid() + " " + ModelTask.getAllForUpload().size());
    }

    private static int uploads(StubServer server) {
        return Collections.frequency(server.requests(), "POST /api/upload/upload_data");
    }
}
