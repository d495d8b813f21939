/*
 * Tests the crop season list reached from the map panel. Choosing a season stores its id in the
 * settings, and the map shows it after a resume. The add dialog builds a season from a crop
 * spinner and dates and uploads it, and a long-press removes one. Saving before any crop is stored
 * fails, and saving offline or against a refusing server keeps the season unsent. openList waits
 * for the crops from the map's sync before opening the list, since the season labels the tests
 * read use crop names.
 */
package com.welraren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Map.SecondCropListActivity;
import com.welraren.model.ModelCrop;
import com.welraren.model.ModelCropSeason;
import com.welraren.model.SyncChanges;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Crop seasons: choose (J24), create (J25), delete (J26). */
@RunWith(RobolectricTestRunner.class)
public class CropSeasonListTest {

    /**
     * Every season uses crop id 2, takes its start and end dates from the year, and is marked
     * uploaded as if it came from the server.
     */
    private static void season(String account, String uid, String year) {
        ModelCropSeason season = new ModelCropSeason(account, uid, "2", year, year + "-04-01", year + "-10-01");
        season.setUploaded(true);
        season.save();
    }

    private static SecondCropListActivity openList(MaterialMapActivity map) {
        // Clicks the season text only after the map's sync has stored crop names.
        Fixture.idleUntil(() -> !ModelCrop.getNameList().isEmpty());
        map.findViewById(R.id.textCropSeason).performClick();
        return Fixture.follow(map, SecondCropListActivity.class);
    }

    @Test
    public void chooseCropSeasonFromTheMapPanel() {
        Fixture.server();
        String account = Fixture.signIn();
        season(account, "s1", "2023");
        season(account, "s2", "2024");
        ActivityController<MaterialMapActivity> map = Robolectric.buildActivity(MaterialMapActivity.class).setup();
        SecondCropListActivity list = openList(map.get());

        ListView listView = list.findViewById(R.id.listView);
        // Position 1 is s2, the second stored season; choosing it stores its id and finishes the
        // list.
        VehicleListTest.click(listView, 1);
        assertEquals("s2", MyApp.getSettings().getCropSeasonId());
        assertTrue(list.isFinishing());
        // The label is checked only after pause and resume, when the map shows the chosen season
        // as year plus crop name.
        map.pause().resume();
        assertEquals("2024 Corn", ((TextView) map.get().findViewById(R.id.textCropSeason)).getText().toString());
    }

    @Test
    public void createCropSeasonWithASyncedCrop() {
        StubServer server = Fixture.server();
        String account = Fixture.signIn();
        SecondCropListActivity list = openList(Robolectric.buildActivity(MaterialMapActivity.class).setup().get());
        shadowOf(list).clickMenuItem(R.id.menu_add);
        final Dialog dialog = ShadowDialog.getLatestDialog();

        ((Spinner) dialog.findViewById(R.id.editName)).setSelection(2);
        // The start comes from the date picker, whose month is 0-based, so updateDate with 2 gives
        // month 03 in the stored start. End and year are typed directly.
        dialog.findViewById(R.id.buttonStart).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.editEnd)).setText("2025-09-30");
        ((EditText) dialog.findViewById(R.id.editYear)).setText("2025");
        dialog.findViewById(R.id.buttonMyStart).performClick();
        // Waits for the dialog to close before reading the store, since saving runs in posted
        // work.
        Fixture.idleUntil(() -> !dialog.isShowing());

        ModelCropSeason season = ModelCropSeason.getAll().get(0);
        assertEquals("2025 Soybean", season.getYear() + " " + season.getName());
        assertEquals("2025-03-15", season.getActivityStart());
        assertTrue(season.isUploaded());
        // The upload form holds the start under startActivity and the account id. It holds no
        // crop_season_id equal to the local uid.
        String sent = server.lastForm("/api/upload/upload_data").get("sync_data");
        assertTrue(sent, sent.contains("\"startActivity\":\"2025-03-15\"") && sent.contains("\"account_id\":\"" + account + "\""));
        assertTrue(!sent.contains("\"crop_season_id\":\"" + season.getUid() + "\""));
    }

    @Test
    public void deleteCropSeasons() {
        Fixture.server();
        String account = Fixture.signIn();
        season(account, "s1", "2023");
        season(account, "s2", "2024");
        SecondCropListActivity list = openList(Robolectric.buildActivity(MaterialMapActivity.class).setup().get());
        final ListView listView = list.findViewById(R.id.listView);

        // Long-press on position 0 with a null view, the remove entry found in the window's view
        // tree, then confirm: s1 goes, leaving s2 in both store and list.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        VehicleListTest.find(list.getWindow().getDecorView(), R.id.menuRemove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(1, listView.getCount());
        assertEquals("s2", ModelCropSeason.getAll().get(0).getUid());
    }

    @Test
    public void saveBeforeAnyCropIsStoredSaysCropNotFound() {
        Fixture.server();
        Fixture.signIn();
        // Built without the map, so no crop has been synced. The same text in all three fields is
        // enough to reach the crop check, which shows the toast and keeps the dialog open with
        // nothing stored.
        SecondCropListActivity list = Robolectric.buildActivity(SecondCropListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.editStart, R.id.editEnd, R.id.editYear})
            ((EditText) dialog.findViewById(id)).setText("2025");
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertEquals("Sorry, Crop not found", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && ModelCropSeason.getAll().isEmpty());
    }

    @Test
    public void seasonIsKeptUnsentOfflineOrWhenTheServerRefusesIt() throws Exception {
        Fixture.server();
        // Crops are written directly through ModelCrop.sync, since no map sync runs here.
        MyApp.getUserProfile().setAccountId("999"); // an account the server does not know: it refuses uploads
        SyncChanges crops = new SyncChanges();
        crops.setInserted(new JSONArray("[{\"crop_id\":\"1\",\"crop_name\":\"Wheat\"}]"));
        ModelCrop.sync(crops);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        SecondCropListActivity list = Robolectric.buildActivity(SecondCropListActivity.class).setup().get();
        // The first pass has no active network; the second restores the original network, and the
        // unknown account makes the server refuse. Both seasons stay in getAllForUpload, giving 2.
        for (NetworkInfo info : new NetworkInfo[]{null, network}) {
            shadowOf(connectivity).setActiveNetworkInfo(info);
            shadowOf(list).clickMenuItem(R.id.menu_add);
            final Dialog dialog = ShadowDialog.getLatestDialog();
            for (int id : new int[]{R.id.editStart, R.id.editEnd, R.id.editYear})
                ((EditText) dialog.findViewById(id)).setText("2025");
            dialog.findViewById(R.id.buttonMyStart).performClick();
            Fixture.idleUntil(() -> !dialog.isShowing());
        }
        assertEquals(2, ModelCropSeason.getAllForUpload().size());
    }
}
