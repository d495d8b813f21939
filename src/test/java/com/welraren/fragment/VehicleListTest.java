/*
 * Robolectric tests for choosing, creating and deleting vehicles, each starting from a stub server
 * and a signed-in account. Screens are opened from the map panel or built directly, and row and
 * menu taps are simulated. Asynchronous results, such as image loading, the start-up icon sync,
 * uploads and deletions, are awaited with Fixture.idleUntil. The static helpers (loaded, click,
 * openList, type, upload, find) are shared by the tests, and openList waits for the icon sync that
 * the new-vehicle screen's icon picker needs. Assertions check both the local ModelVehicle store
 * and the form bodies the stub server recorded.
 */
package com.welraren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.activity.Map.SecondVehicleListActivity;
import com.welraren.activity.Map.VehicleNewActivity;
import com.welraren.model.ModelIcons;
import com.welraren.model.ModelVehicle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Vehicles: choose (J21), create (J22), delete (J23). */
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {

    /** The image loader has shown an icon of the stand-in server (32 pixels wide) in the view. */
    static boolean loaded(View view) {
        // Any other drawable, such as a placeholder or none at all, makes this false, so an
        // idleUntil on it keeps waiting until the loader has finished.
        Drawable drawable = ((ImageView) view).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 32;
    }

    static void click(ListView list, int position) {
        // Passes a freshly built row view rather than null, so a listener that uses the clicked
        // view gets one; both the position and the id are the row index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void chooseVehicleFromTheMapPanel() {
        // Both vehicles point their icon at the stub server's tractor.png, so the image loader has
        // a real 32-pixel bitmap to fetch.
        StubServer server = Fixture.server();
        String account = Fixture.signIn();
        String icon = server.baseUrl() + "/icons/tractor.png";
        new ModelVehicle(account, "v1", "Deere", "1", "1", "5", icon, "0").save();
        ModelVehicle wide = new ModelVehicle(account, "v2", "Fendt", "1", "1", "7", icon, "0");
        // Width is set after construction; choosing this vehicle must carry 12.5 into
        // AppState.vehicleWidth.
        wide.setWidth("12.5");
        wide.save();

        ActivityController<MaterialMapActivity> map = Robolectric.buildActivity(MaterialMapActivity.class).setup();
        map.get().findViewById(R.id.textVehicle).performClick();
        final SecondVehicleListActivity list = Fixture.follow(map.get(), SecondVehicleListActivity.class);
        final ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getCount());
        // Waits until both rows are laid out and the second row's icon has arrived, so the test
        // does not click while rows are still being built.
        Fixture.idleUntil(() -> listView.getChildCount() == 2 && loaded(listView.getChildAt(1).findViewById(R.id.imageView)));

        click(listView, 1);
        // Choosing stores the vehicle id in the settings and its width in shared state, then
        // closes the list.
        assertEquals("v2", MyApp.getSettings().getVehicleId());
        assertEquals(12.5, AppState.vehicleWidth, 0);
        assertTrue(list.isFinishing());

        // The panel label is checked after a pause and resume, which is when the map screen is
        // expected to refresh it.
        map.pause().resume();
        assertEquals("Fendt", ((TextView) map.get().findViewById(R.id.textVehicle)).getText().toString());
    }

    /** The map screen after its start-up sync, and the vehicle list opened from its panel. */
    static SecondVehicleListActivity openList() {
        // Building the map screen starts the sync that fills ModelIcons.
        MaterialMapActivity map = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        // Waits for the icon list, because the new-vehicle screen offers icons from it and
        // upload() picks the second one.
        Fixture.idleUntil(() -> !ModelIcons.getAll().isEmpty());
        map.findViewById(R.id.textVehicle).performClick();
        return Fixture.follow(map, SecondVehicleListActivity.class);
    }

    /**
     * Sets an edit field's text directly, with no key events.
     */
    static void type(VehicleNewActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks the second icon, type and group, fills name, cost and width, and taps Upload. */
    static void upload(VehicleNewActivity screen) {
        // Tapping the photo opens the icon dialog; picking row 1 must close it.
        screen.findViewById(R.id.imagePhoto).performClick();
        Dialog icons = ShadowDialog.getLatestDialog();
        click((ListView) icons.findViewById(R.id.listView), 1);
        assertTrue(!icons.isShowing());
        // Name, cost and width are the values the create test checks after the upload.
        type(screen, R.id.editName, "Sprayer one");
        type(screen, R.id.editCost, "30");
        type(screen, R.id.editWidth, "24");
        ((Spinner) screen.findViewById(R.id.spinnerType)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spinnerGroup)).setSelection(1);
        // Upload runs from the screen's menu; the screen finishes whether or not the server
        // accepts the vehicle.
        shadowOf(screen).clickMenuItem(R.id.menuUpload);
    }

    @Test
    public void createVehicleWithSyncedTypeGroupAndIcon() {
        StubServer server = Fixture.server();
        String account = Fixture.signIn();
        SecondVehicleListActivity list = openList();
        // Add opens the new-vehicle screen from the list's menu.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        final VehicleNewActivity screen = Fixture.follow(list, VehicleNewActivity.class);

        upload(screen);
        // Waits until the screen is finishing and the chosen icon has been loaded into its photo
        // view.
        Fixture.idleUntil(() -> screen.isFinishing() && loaded(screen.findViewById(R.id.imagePhoto)));

        List<ModelVehicle> vehicles = ModelVehicle.getAll();
        assertEquals(1, vehicles.size());
        ModelVehicle vehicle = vehicles.get(0);
        assertEquals("Sprayer one", vehicle.getName());
        // Type and group names come from the second entries of the synced lists, since upload()
        // selected position 1 in both spinners.
        assertEquals("Sprayer", vehicle.getTypeName());
        assertEquals("Contractor", vehicle.getGroupName());
        assertEquals(24, vehicle.getWidth(), 0);
        // Marked uploaded because the stub server accepted it.
        assertTrue(vehicle.isUploaded());
        // sync_data is a JSON text; the checks look for substrings rather than parsing it.
        String sent = server.lastForm("/api/upload/upload_data").get("sync_data");
        assertTrue(sent, sent.contains("\"icon\":\"sprayer.png\"") && sent.contains("\"account_id\":\"" + account + "\""));
        // A vehicle_id is sent, but it is not the local uid of the stored vehicle.
        assertTrue(sent.contains("\"vehicle_id\":\"") && !sent.contains("\"vehicle_id\":\"" + vehicle.getUid() + "\""));
    }

    /**
     * Depth-first search for the bar button whose menu item has the given id, returning null when
     * none is found; it matches on the menu item's id, not on a view id.
     */
    static View find(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId)
            return view;
        // The instanceof test in the loop condition stops the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void deleteVehiclesReachesTheServer() {
        StubServer server = Fixture.server();
        String account = Fixture.signIn();
        // Three vehicles marked uploaded, so after the deletion only the deleted rows are left
        // waiting for upload; with the list in saved order, rows 0 and 2 are Deere and Claas.
        for (String name : new String[]{"Deere", "Fendt", "Claas"}) {
            ModelVehicle synced = new ModelVehicle(account, "v" + name, name, "1", "1", "5", "", "0");
            synced.setUploaded(true);
            synced.save();
        }
        SecondVehicleListActivity list = openList();
        final ListView listView = list.findViewById(R.id.listView);

        // Row 0 starts selection through the long-click listener, and the click on row 2 adds
        // Claas.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        click(listView, 2);
        find(list.getWindow().getDecorView(), R.id.menuRemove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the list to shrink to the single survivor.
        Fixture.idleUntil(() -> listView.getCount() == 1);

        assertEquals("vFendt", ModelVehicle.getAll().get(0).getUid());
        Map<String, String> form = server.lastForm("/api/user/user/delete_vehicle");
        // Both deleted uids are sent comma-joined, together with the signed-in account.
        assertEquals("vDeere,vClaas", form.get("vehicle_id"));
        assertEquals(account, form.get("account_id"));
        // the deleted rows stay as unsent copies with the delete flag, for the background upload
        assertEquals(2, ModelVehicle.getAllForUpload().size());
        assertEquals("1", ModelVehicle.getObject("vDeere").getIsDel());
    }

    @Test
    public void vehicleIsKeptUnsentOfflineOrWhenTheServerRefusesIt() throws Exception {
        StubServer server = Fixture.server();
        MyApp.getUserProfile().setAccountId("999"); // an account the server does not know: it refuses uploads
        // Fills the icon list directly, since no map screen runs its sync here; the second entry,
        // sprayer.png, is what upload() picks.
        ModelIcons.sync(new JSONObject("{\"fp_vehicle_icons\":[{\"records\":[\"" + server.baseUrl()
                + "/icons/tractor.png\",\"" + server.baseUrl() + "/icons/sprayer.png\"]}]}"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first pass has no active network (null); the second restores the original network,
        // so the upload reaches the server and is refused.
        for (NetworkInfo info : new NetworkInfo[]{null, network}) {
            shadowOf(connectivity).setActiveNetworkInfo(info);
            // A new screen is built for each pass, so each run creates its own vehicle.
            final VehicleNewActivity screen = Robolectric.buildActivity(VehicleNewActivity.class).setup().get();
            upload(screen);
            Fixture.idleUntil(() -> screen.isFinishing());
        }
        List<ModelVehicle> unsent = ModelVehicle.getAllForUpload();
        assertEquals(2, unsent.size());
        // The refused vehicle keeps its icon as the full server URL.
        assertEquals(server.baseUrl() + "/icons/sprayer.png", unsent.get(1).getIcon());
    }
}
