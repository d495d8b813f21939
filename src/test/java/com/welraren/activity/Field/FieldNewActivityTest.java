/*
 * Drives the field list, the new-field screen and its new-farm and new-client dialogs as a user
 * would. It then checks the local models and the last form the server received at the upload path.
 * Each test signs in fresh with one client and one farm, so the screens have something to offer.
 * Each upload test ends by switching to an account the server does not know and checking that the
 * result is kept unsent.
 */
package com.welraren.activity.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.model.ModelClient;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/** J17 create a field by drawing it (online and offline), J18 create a farm, J19 create a client. */
@RunWith(RobolectricTestRunner.class)
public class FieldNewActivityTest {

    /**
     * The path whose last form body lastForm returns; its sync_data entry holds the uploaded
     * record as JSON text.
     */
    private static final String UPLOAD = "/api/upload/upload_data";
    private StubServer server;
    private String account;
    private ActivityController<MainFieldListActivity> list;

    @Before
    public void signIn() {
        server = Fixture.server();
        account = Fixture.signIn();
        // Client c1 and farm f1 belong to the signed-in account; f1 is the farm the new field is
        // expected to carry.
        new ModelClient(account, "c1", "Smith").save();
        new ModelFarm(account, "f1", "North farm", "c1").save();
    }

    /** The field list's Add opens the drawing screen; taps on the map mark the outline; Save stores it. */
    private FieldNewActivity draw(String name, float... xy) {
        list = Robolectric.buildActivity(MainFieldListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.menu_add);
        FieldNewActivity screen = Fixture.follow(list.get(), FieldNewActivity.class);
        ((EditText) screen.findViewById(R.id.textName)).setText(name);
        View map = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Coordinates come in x, y pairs, so an odd count would read past the end of the array;
        // each pair becomes one lifted finger on the map's view.
        for (int i = 0; i < xy.length; i += 2)
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[i], xy[i + 1], 0));
        return screen;
    }

    @Test
    public void drawnFieldIsUploadedAndListed() {
        FieldNewActivity screen = draw("Home field", 10, 10, 60, 10, 60, 60);
        String shown = ((TextView) screen.findViewById(R.id.textBoundaryArea)).getText().toString();
        // The pattern needs a first digit from 1 to 9, so the shown area must be at least 1 ha:
        // "1.00ha" passes, while "0.50ha" fails.
        assertTrue(shown, shown.matches("[1-9][0-9.]*ha"));
        shadowOf(screen).clickMenuItem(R.id.menuUpload);
        // The upload's request runs off the main thread, so the looper is idled until the screen
        // finishes.
        Fixture.idleUntil(() -> screen.isFinishing());

        ModelField field = ModelField.getAll().get(0);
        assertTrue(field.isUploaded());
        // The stored area plus "ha" must equal the shown text, so the screen and the model format
        // the area the same way.
        assertEquals(shown, field.getBoundaryArea() + "ha");
        assertEquals(3, PolyUtil.decode(field.getGeometryData()).size());
        String sent = server.lastForm(UPLOAD).get("sync_data");
        assertTrue(sent, sent.contains("\"name\":\"Home field\"") && sent.contains("\"farm_id\":\"f1\""));
        // The field's local uid must not be sent as field_id.
        assertFalse(sent.contains("\"field_id\":\"" + field.getUid() + "\""));
        list.pause().resume();
        assertEquals(1, ((ListView) list.get().findViewById(R.id.listView)).getAdapter().getCount());

        // refused by the server (an account it does not know): kept unsent
        MyApp.getUserProfile().setAccountId("999");
        // Farm f9 gives the unknown account a farm for the drawing screen to offer.
        new ModelFarm("999", "f9", "East farm", "c1").save();
        FieldNewActivity refused = draw("Back field", 10, 10, 60, 10, 60, 60);
        shadowOf(refused).clickMenuItem(R.id.menuUpload);
        Fixture.idleUntil(() -> refused.isFinishing());
        assertFalse(ModelField.getAll().get(0).isUploaded());
    }

    @Test
    public void offlineFieldIsSavedUnsentWithAFallbackOutline() {
        // With no network, no request is made: the screen finishes without any idling, and the
        // server's request count stays the same.
        Fixture.offline();
        // German, as the language setting stores it: the screens make it the default locale
        MyApp.getLanguage().setIndex(5);
        FieldNewActivity screen = draw("Corner", 10, 10);
        int requests = server.requests().size();
        shadowOf(screen).clickMenuItem(R.id.menuUpload);
        assertTrue(screen.isFinishing());
        assertEquals(requests, server.requests().size());

        ModelField field = ModelField.getAll().get(0);
        assertFalse(field.isUploaded());
        // German formatting would use a comma, so "0.00" shows that the stored area keeps a point
        // as the separator.
        assertEquals("0.00", field.getBoundaryArea());
        // fewer than three taps: a small square around the camera target, kept through the encoding
        List<LatLng> outline = PolyUtil.decode(field.getGeometryData());
        // Four points make the square; an area of 25 m² means a side of about 5 m, and the ±6 m²
        // tolerance leaves room for the polyline encoding's rounding.
        assertEquals(4, outline.size());
        assertEquals(25, SphericalUtil.computeArea(outline), 6);
    }

    /** The new-field screen's New farm button, a name typed, Save, until the dialog closes. */
    private static void newFarm(FieldNewActivity screen, String name) {
        screen.findViewById(R.id.buttonNewFarm).performClick();
        // getLatestDialog returns the dialog that the click just opened; the cast fails if it is
        // not a NewFarmDialog.
        NewFarmDialog dialog = (NewFarmDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editFarm)).setText(name);
        dialog.findViewById(R.id.buttonMyStart).performClick();
        // Save leads to a server request, which the tests check, so the looper is idled until the
        // dialog closes rather than for a fixed time.
        Fixture.idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void newFarmIsUploadedAndOfferedForTheField() {
        FieldNewActivity screen = Robolectric.buildActivity(FieldNewActivity.class).setup().get();
        newFarm(screen, "South farm");

        ModelFarm farm = ModelFarm.getAll().get(1);
        assertEquals("South farm", farm.getName());
        assertTrue(farm.isUploaded());
        assertNotEquals("f1", farm.getUid());
        // With c1 the only client, the new farm must be sent under it.
        assertTrue(server.lastForm(UPLOAD).get("sync_data").contains("\"client_id\":\"c1\""));
        Spinner farms = (Spinner) screen.findViewById(R.id.spinnerFarm);
        assertEquals(2, farms.getAdapter().getCount());
        assertEquals("South farm", farms.getAdapter().getItem(1));

        // refused by the server (an account it does not know): kept unsent
        MyApp.getUserProfile().setAccountId("999");
        // Client c9 gives the unknown account a client for the new farm to belong to.
        new ModelClient("999", "c9", "Brown").save();
        newFarm(screen, "East farm");
        assertFalse(ModelFarm.getAll().get(0).isUploaded());
    }

    @Test
    public void newClientIsUploadedAndOfferedForTheFarm() {
        FieldNewActivity screen = Robolectric.buildActivity(FieldNewActivity.class).setup().get();
        screen.findViewById(R.id.buttonNewFarm).performClick();
        NewFarmDialog dialog = (NewFarmDialog) ShadowDialog.getLatestDialog();
        // The count of 2 is c1 plus Jones; newClient waits until getAll reports it.
        MaterialDialog input = newClient(dialog, "Jones", 2);

        ModelClient client = ModelClient.getAll().get(1);
        assertEquals("Jones", client.getName());
        assertTrue(client.isUploaded());
        assertTrue(server.lastForm(UPLOAD).get("sync_data").contains("\"client_name\":\"Jones\""));
        Spinner clients = (Spinner) dialog.findViewById(R.id.spinnerClient);
        assertEquals("Jones", clients.getAdapter().getItem(1));
        assertFalse(input.isShowing());

        // refused by the server (an account it does not know): kept unsent
        MyApp.getUserProfile().setAccountId("999");
        // A count of 1 is what getAll must report once Brown is stored under the unknown account.
        newClient(dialog, "Brown", 1);
        assertFalse(ModelClient.getAll().get(0).isUploaded());
    }

    /** The dialog's New client button, a name typed, OK, until the account has that many clients. */
    private static MaterialDialog newClient(NewFarmDialog dialog, String name, int clients) {
        dialog.findViewById(R.id.buttonNewClient).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.getCustomView().findViewById(R.id.editData)).setText(name);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // Returns at once if the count already matches, and fails after idleUntil's 15 s if it
        // never does.
        Fixture.idleUntil(() -> ModelClient.getAll().size() == clients);
        return input;
    }
}
