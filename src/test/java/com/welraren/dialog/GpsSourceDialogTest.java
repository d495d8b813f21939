/*
 * Exercises the GPS source dialog opened from the settings screen. choose taps the settings row
 * and one source button, and the tests read the start button's label, the activity started and the
 * source number stored in the settings. Changing AppState.count to 1 turns Buy into Start for the
 * built-in, Bluetooth and serial sources, while Demo always starts. answer waits for the message
 * dialogs that Validate produces in the background, and presses their positive button.
 */
package com.welraren.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.Navigator.MaterialNavigatorActivity;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.gps.bluetooth.provider.BluetoothGpsActivity;
import com.welraren.license.DeviceIdentity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** J45-J47: Settings, GPS source: choosing a source, Buy, Validate. */
@RunWith(RobolectricTestRunner.class)
public class GpsSourceDialogTest {

    /**
     * Kept so tests can script the next licence refusal and read the forms sent to the server.
     */
    private StubServer server;
    private SettingActivity settings;

    @Before
    public void openSettings() {
        server = Fixture.server();
        Fixture.signIn();
        Fixture.hostDevice();
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Settings, GPS source, then the source button. */
    private GpsSourceDialog choose(int source) {
        View item = settings.findViewById(R.id.itemGPSSrc); // a settings row answers touches
        Fixture.tap(item);
        // Takes the latest dialog right after the tap as the source dialog, cast without checking.
        GpsSourceDialog dialog = (GpsSourceDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(source).performClick();
        return dialog;
    }

    private static String startLabel(GpsSourceDialog dialog) {
        return ((Button) dialog.findViewById(R.id.buttonMyStart)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the activity
     * started since the previous call.
     */
    private String started() {
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    /** Waits for a message dialog with this text and presses its positive button. */
    private void answer(int text) {
        final String content = settings.getString(text);
        // Polls until the newest dialog is a MaterialDialog whose content is exactly this text; a
        // dialog with other text keeps the wait going.
        Fixture.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && content.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Idles after the press so work posted by the button's callback runs before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sourcesStartDemoAndOfferBuyUntilTheTestLicensesThem() {
        // Demo needs no licence: it is labelled start-demo, opens the navigator and stores source
        // 0.
        GpsSourceDialog dialog = choose(R.id.buttonDemo);
        assertEquals(settings.getString(R.string.string_start_demo), startLabel(dialog));
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertEquals(MaterialNavigatorActivity.class.getName(), started());
        assertEquals(0, MyApp.getSettings().getGpsSource());

        for (int source : new int[]{R.id.buttonBuiltIn, R.id.buttonBT, R.id.buttonRS}) {
            dialog = choose(source);
            assertEquals(settings.getString(R.string.string_buy), startLabel(dialog));
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonMyValidate).getVisibility());
            // Each dialog is cancelled so the next choose opens a fresh one.
            dialog.findViewById(R.id.buttonMyCancel).performClick();
        }

        AppState.count = 1; // the licence state, set by the test itself
        // Licensed, the sources differ: built-in stores 1 and opens the navigator, and Bluetooth
        // stores 2 and opens BluetoothGpsActivity.
        choose(R.id.buttonBuiltIn).findViewById(R.id.buttonMyStart).performClick();
        assertEquals(MaterialNavigatorActivity.class.getName(), started());
        assertEquals(1, MyApp.getSettings().getGpsSource());
        choose(R.id.buttonBT).findViewById(R.id.buttonMyStart).performClick();
        assertEquals(BluetoothGpsActivity.class.getName(), started());
        assertEquals(2, MyApp.getSettings().getGpsSource());
        // The serial source stores 3 and shows SerialPortDialog instead of starting an activity,
        // closing the source dialog.
        dialog = choose(R.id.buttonRS);
        assertEquals(settings.getString(R.string.string_start), startLabel(dialog));
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SerialPortDialog);
        assertEquals(3, MyApp.getSettings().getGpsSource());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyOpensTheCheckoutWithAccountDeviceAndPosition() {
        MyApp.getPrefs().putFloat2("Lat", 46.5f); // the last fix, as the position service keeps it
        MyApp.getPrefs().putFloat2("Lng", 7.25f);
        // Source 1 is set first, so the check after Buy shows it put back to 0.
        MyApp.getSettings().setGpsSource(1);
        GpsSourceDialog dialog = choose(R.id.buttonBuiltIn);
        dialog.findViewById(R.id.buttonMyStart).performClick();

        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        // The checkout link is on the server's guide address. Its query carries the user's name,
        // the profile remark as email, the Android id as serial, the second device id, and the
        // stored position, read back as 46.5 and 7.25.
        assertTrue(uri.toString(), uri.toString().startsWith(server.guideUrl() + "checkout/index.html?"));
        assertEquals("Ann Field", uri.getQueryParameter("name"));
        assertEquals(MyApp.getUserProfile().getRemark(), uri.getQueryParameter("email"));
        assertEquals(Fixture.ANDROID_ID, uri.getQueryParameter("serial"));
        assertEquals(DeviceIdentity.getDeviceId2(), uri.getQueryParameter("deviceId"));
        assertEquals("46.5", uri.getQueryParameter("lat"));
        assertEquals("7.25", uri.getQueryParameter("lon"));
        assertFalse(dialog.isShowing());
        // nothing is paid: back to demo, still unlicensed
        assertEquals(0, MyApp.getSettings().getGpsSource());
        assertEquals(0, AppState.count);
    }

    @Test
    public void validateShowsTheRefusalAndSendsTheReleaseOrMoveRequest() {
        // With no stored key, Validate ends in the network failure message and leaves both the
        // count at 0 and the dialog open.
        GpsSourceDialog dialog = choose(R.id.buttonBuiltIn);
        dialog.findViewById(R.id.buttonMyValidate).performClick();
        answer(R.string.msg_failed_validate_for_net);
        assertEquals(0, AppState.count);
        assertTrue(dialog.isShowing());

        DeviceIdentity.saveSerialKey("test-key", settings); // a key stored by the test itself
        // With a key stored and a refusal scripted, Validate asks for confirmation and then
        // reports a send failure. The form sent to request_client carries the refusal as type and
        // the stored key as key.
        server.setNextLicenceRefusal("need_change_device");
        dialog.findViewById(R.id.buttonMyValidate).performClick();
        answer(R.string.msg_confirm_validation);
        answer(R.string.msg_failed_send_requst);
        assertEquals("need_change_device", server.lastForm("/guide/api/code/request_client").get("type"));
        assertEquals("test-key", server.lastForm("/guide/api/code/request_client").get("key"));
    }
}
