/*
 * Robolectric tests that drive the field screens against the stub server and a local store filled
 * before each test. They cover the list opened from the map drawer and its detail sheet with the
 * map camera, choosing the current field from the map's chooser or the detail sheet, and removing
 * several selected fields at once. seed() signs in and saves one farm and three fields; the third
 * carries the delete flag "1", so both lists show two rows. Each test builds its own activities,
 * reaches the next screen through Fixture.follow, and waits on background work with
 * Fixture.idleUntil polling a condition.
 */
package com.welraren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Field.FieldDetailActivity;
import com.welraren.activity.Field.MainFieldListActivity;
import com.welraren.activity.Field.SecondFieldListActivity;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.model.ModelFarm;
import com.welraren.model.ModelField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/** J15 choose the current field, J16 the field list and details, J20 delete fields. */
@RunWith(RobolectricTestRunner.class)
public class FieldListFragmentTest {

    /**
     * Boundary JSON holding one encoded polyline of three points, a right triangle spanning
     * 48.00–48.01 N and 11.00–11.01 E; the centre of its bounds, 48.005 and 11.005, is where the
     * detail test expects the map camera to point.
     */
    private static final String SHAPE = "{\"geometry\":[\"" + PolyUtil.encode(Arrays.asList(
            new LatLng(48.0, 11.0), new LatLng(48.0, 11.01), new LatLng(48.01, 11.01))) + "\"]}";
    /**
     * Kept so the removal test can read the form that was posted to delete_fields.
     */
    private StubServer server;

    @Before
    public void seed() {
        // Each test starts with a fresh stub server and a signed-in account, and the models below
        // are saved under that account.
        server = Fixture.server();
        String account = Fixture.signIn();
        // Farm f1 must exist before its fields, because the list row and the detail sheet show its
        // name, "North farm".
        new ModelFarm(account, "f1", "North farm", "c1").save();
        new ModelField(account, "11", "Home field", "f1", "1.50", "1.20", SHAPE, "0").save();
        new ModelField(account, "12", "Far field", "f1", "2.00", "2.00", SHAPE, "0").save();
        // Saved with the delete flag "1", so this field must not be counted: every list assertion
        // expects two rows, Home field at 0 and Far field at 1.
        new ModelField(account, "13", "Gone field", "f1", "3.00", "3.00", SHAPE, "1").save();
    }

    /**
     * Both the main list and the chooser use the same R.id.listView, so one helper serves both
     * screens.
     */
    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Builds a fresh row from the adapter, passing a null convertView so the row is inflated. This
     * reads the row's text without any layout pass.
     */
    private static TextView row(ListView listView, int position, int id) {
        return (TextView) listView.getAdapter().getView(position, null, listView).findViewById(id);
    }

    @Test
    public void drawerFieldsListsTheFieldsAndOpensTheDetailSheet() {
        MaterialMapActivity map = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        View drawerFields = map.findViewById(R.id.buttonFields);
        Fixture.tap(drawerFields);
        // Advances the main looper clock by 300 ms, so work the drawer tap posted with a delay
        // runs before the started activity is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        MainFieldListActivity fields = Fixture.follow(map, MainFieldListActivity.class);

        ListView listView = list(fields);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Home field", row(listView, 0, R.id.textName).getText().toString());
        // The info line joins the farm name and both stored area strings verbatim: "1.50" and
        // "1.20" come straight from seed().
        assertEquals("Farm: North farm\nBoundary area: 1.50, Tillable area: 1.20",
                row(listView, 0, R.id.textInfo).getText().toString());

        // A null view is enough here; position 0 is Home field, uid 11.
        listView.performItemClick(null, 0, 0);
        FieldDetailActivity detail = Fixture.follow(fields, FieldDetailActivity.class);
        assertEquals("North farm", ((TextView) detail.findViewById(R.id.textFarm)).getText().toString());
        assertEquals("1.50ha", ((TextView) detail.findViewById(R.id.textBoundaryArea)).getText().toString());
        assertEquals("1.20ha", ((TextView) detail.findViewById(R.id.textTillableArea)).getText().toString());
        // A one-element array, because the lambda can only capture an effectively final variable
        // but must hand the map back.
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> shown[0] = m);
        // getMapAsync delivers the map later on the looper, so the test idles until the callback
        // has filled the holder.
        Fixture.idleUntil(() -> shown[0] != null);
        LatLng target = shown[0].getCameraPosition().target;
        assertEquals(48.005, target.latitude, 0.001);
        assertEquals(11.005, target.longitude, 0.001);
        // A zoom above 14 shows the camera fits a field roughly a kilometre across, not the whole
        // world.
        assertTrue(shown[0].getCameraPosition().zoom > 14);
    }

    @Test
    public void choosingAFieldStoresItWhereTheMapReadsIt() {
        ActivityController<MaterialMapActivity> controller = Robolectric.buildActivity(MaterialMapActivity.class).setup();
        MaterialMapActivity map = controller.get();
        // Tapping the field label on the map panel opens the chooser.
        map.findViewById(R.id.textField).performClick();
        SecondFieldListActivity chooser = Fixture.follow(map, SecondFieldListActivity.class);
        // Position 1 is Far field (uid 12); the deleted field never takes a row.
        list(chooser).performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());
        assertEquals("12", MyApp.getSettings().getFieldId());
        // A row rebuilt after the choice shows the chosen field in red, #f00000.
        assertEquals(Color.parseColor("#f00000"), row(list(chooser), 1, R.id.textName).getCurrentTextColor());

        // The label is checked only after a pause and resume, which is when the map screen is
        // expected to pick up the stored field.
        controller.pause().resume();
        assertEquals("Far field", ((TextView) map.findViewById(R.id.textField)).getText().toString());

        // the detail sheet's Choose stores its field the same way
        FieldDetailActivity detail = Robolectric.buildActivity(FieldDetailActivity.class,
                FieldDetailActivity.newIntent(map, "11", "North farm", "1.50", "1.20", "")).setup().get();
        // Choosing from the detail sheet's menu overwrites the stored id, which was 12, with 11.
        shadowOf(detail).clickMenuItem(R.id.menu_choose);
        assertEquals("11", MyApp.getSettings().getFieldId());
    }

    @Test
    public void removingSelectedFieldsDeletesThemHereAndOnTheServer() {
        MainFieldListActivity fields = Robolectric.buildActivity(MainFieldListActivity.class).setup().get();
        ListView listView = list(fields);
        // Calls the long-click listener directly to start selection with row 0; the item click
        // that follows adds row 1.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        listView.performItemClick(null, 1, 1);
        // Idles so the selection bar, with its Remove item, is built before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The Remove item sits in the window's bar, not in the activity's content, so the search
        // starts from the decor view.
        fields.getWindow().getDecorView().findViewById(R.id.menuRemove).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming dismisses the dialog at once, while the deletion itself carries on in the
        // background.
        assertFalse(confirm.isShowing());

        // Deletion finishes in the background; once no live fields remain, the server call has
        // been made.
        Fixture.idleUntil(() -> ModelField.getAll().isEmpty());
        // The selected uids are sent comma-joined, in selection order.
        assertEquals("11,12", server.lastForm("/api/user/user/delete_fields").get("field_id"));
        // The adapter is emptied as well, not just the store.
        assertEquals(0, listView.getAdapter().getCount());
        // deletion copies wait for the background upload
        for (String uid : new String[]{"11", "12"})
            assertTrue(ModelField.getObject(uid).getIsDel().equals("1") && !ModelField.getObject(uid).isUploaded());
    }
}
