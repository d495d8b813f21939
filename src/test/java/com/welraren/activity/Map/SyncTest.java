/*
 * Exercises the sync download. Server data is first put in place by uploading records through
 * HttpClientHelper to the StubServer that Fixture.server() returns. Then a map screen is started,
 * or its Sync menu item is clicked, and the local models are checked. The StubServer keeps the
 * last form posted to each path, so the assertions can read the last_sync_date each sync sent. The
 * first test runs several phases in order, each relying on the server records and stored sync date
 * left by the one before. The second test checks that a non-ASCII field name survives both
 * directions.
 */
package com.welraren.activity.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelField;
import com.welraren.model.ModelIcons;
import com.welraren.model.ModelOperation;
import com.welraren.model.ModelTask;
import com.welraren.model.ModelVehicle;
import com.welraren.model.ModelVehicleType;
import com.welraren.model.UpdateDataParser;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** J11: the sync download at the start and from the map menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Path of the sync download request, used as the key for reading back the form the app posted.
     */
    private static final String SYNC = "/api/sync-download/sync_download/download_data";

    /**
     * Held so the tests can inspect the forms the app posted to it.
     */
    private final StubServer server = Fixture.server();

    /** Stores a record on the server as another device of the account uploads it; returns the server's reply. */
    private static JSONObject upload(List params) {
        // Posts the form to the upload path as the app does. The reply goes to UpdateDataParser to
        // read the server id given to the record.
        return new HttpClientHelper().postFormWithLog(HttpClientHelper.baseUrl + HttpClientHelper.uploadPath, params);
    }

    /**
     * Builds upload parameters for a polygon field with the given id and name. Sending a server id
     * that already exists with a new name uploads a rename.
     */
    private static List field(String id, String name) throws Exception {
        JSONObject shape = new JSONObject().put("geometry", new JSONArray().put("_p~iF~ps|U_ulLnnqC_mqNvxq`@"))
                .put("type", "POLYGON").put("id", "");
        return ApiParams.fieldParams(id, name, "", "12.5", shape, new JSONArray(), "0");
    }

    /** Runs what starts a sync and waits for the map screen to say it went through. */
    private static void sync(Runnable start) {
        // Earlier toasts are cleared first, so a success toast left by a previous sync cannot end
        // the wait at once.
        ShadowToast.reset();
        start.run();
        Fixture.idleUntil(() -> ShadowToast.showedToast(MyApp.getContext().getString(R.string.msg_success_sync)));
    }

    private static MaterialMapActivity startMap() {
        return Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
    }

    @Test
    public void startSyncFillsTheModelsAndLaterSyncsApplyChanges() throws Exception {
        // The first account uploads one field and is then left. The account from the second
        // sign-in owns everything uploaded next, up to the last phase.
        String other = Fixture.signIn();
        upload(field("o1", "Hill field"));
        Fixture.signIn();
        // Each upload returns the id the server assigned, and the task below refers to these ids,
        // so it links to the server's field, vehicle and season.
        String fieldId = UpdateDataParser.parseFieldUpdate(upload(field("f1", "Big field"))).getNewId();
        String seasonId = UpdateDataParser.parseCropSeasonUpdate(upload(
                ApiParams.cropSeasonParams("s1", "2", "2024", "2024-03-01", "2024-09-30"))).getNewId();
        String vehicleId = UpdateDataParser.parseVehicleUpdate(upload(
                ApiParams.vehicleParams("v1", "Tractor 1", "1", "1", "tractor.png", "50", "6", "0"))).getNewId();
        ModelTask task = new ModelTask(MyApp.getUserProfile().getAccountId(), "t1");
        task.setFieldId(fieldId);
        task.setVehicleId(vehicleId);
        task.setCropSeasonId(seasonId);
        task.setRoute("{\"p\":{\"p\":\"_p~iF~ps|U\"}}");
        String taskId = UpdateDataParser.parseGuidanceTaskUpdate(upload(ApiParams.guidanceTaskParams(task, true))).getNewId();

        // the first map screen of a start downloads everything
        sync(SyncTest::startMap);
        // A first start sends this date and gets back the whole data set, including the server's
        // six operations and four icons.
        assertEquals("0000-00-00 00:00:00", server.lastForm(SYNC).get("last_sync_date"));
        assertEquals(6, ModelOperation.getAll().size());
        assertEquals(4, ModelIcons.getAll().size());
        assertEquals("Big field", CustomActivity.currentField().getName());
        assertEquals("2024-03-01", CustomActivity.currentCropSeason().getActivityStart());
        assertEquals("Tractor 1", CustomActivity.currentVehicle().getName());
        // The downloaded task shows the names of its field and vehicle, and after the download
        // nothing is left queued for upload.
        ModelTask down = ModelTask.getTask(taskId);
        assertEquals("Big field", down.getFieldName());
        assertEquals("Tractor 1", down.getVehicleName());
        assertTrue(ModelTask.getAllForUpload().isEmpty());
        // Kept so the next start can be checked to ask only for changes made since this sync.
        String lastSync = MyApp.getUserProfile().getLastSyncDate();

        // another device renames the field and deletes the vehicle; the next start brings only that
        upload(field(fieldId, "Home field"));
        new HttpClientHelper().postFormWithLog(HttpClientHelper.baseUrl + HttpClientHelper.deleteVehiclePath,
                ApiParams.vehicleDeleteParams("", vehicleId));
        AppState.ready = true;
        MaterialMapActivity[] map = new MaterialMapActivity[1];
        sync(() -> map[0] = startMap());
        // The later start sends the stored date, and the rename and the deletion made since still
        // arrive.
        assertEquals(lastSync, server.lastForm(SYNC).get("last_sync_date"));
        assertEquals("Home field", ModelField.getObject(fieldId).getName());
        assertNull(ModelVehicle.getObject(vehicleId));

        // the menu's Sync asks for everything again and still applies a rename
        upload(field(fieldId, "Far field"));
        sync(() -> shadowOf(map[0]).clickMenuItem(R.id.menu_sync));
        assertEquals("Far field", ModelField.getObject(fieldId).getName());
        assertEquals("0000-00-00 00:00:00", server.lastForm(SYNC).get("last_sync_date"));

        // log out (as the drawer does) and in with the other account: its first start brings all it has
        MyApp.getUserProfile().clear();
        MyApp.getSettings().reset();
        MyApp.getUserProfile().setAccountId(other);
        MyApp.getUserProfile().save();
        AppState.ready = true;
        sync(SyncTest::startMap);
        // The current field is now the first account's own field, uploaded before the second
        // sign-in.
        assertEquals("Hill field", CustomActivity.currentField().getName());
        // the server's own lists are kept for this account too
        assertEquals(6, ModelCrop.getNameList().size());
        assertEquals(4, ModelVehicleType.getAll().size());
        assertEquals(4, ModelIcons.getAll().size());
    }

    @Test
    public void namesBeyondAsciiKeepTheirLettersUpAndDown() throws Exception {
        Fixture.signIn();
        String fieldId = UpdateDataParser.parseFieldUpdate(upload(field("f1", "Südfeld"))).getNewId();
        // The uploaded form keeps the umlaut as a literal character inside the JSON, not as an
        // escape sequence.
        assertTrue(server.lastForm(HttpClientHelper.uploadPath).get("sync_data").contains("\"name\":\"Südfeld\""));
        sync(SyncTest::startMap);
        // After the download the name must read back with the same letters.
        assertEquals("Südfeld", ModelField.getObject(fieldId).getName());
    }
}
