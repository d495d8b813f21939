/*
 * Drives the settings screen under Robolectric and checks that each choice is both shown and
 * stored. A test builds or reaches the screen, taps an item, answers the list dialog, form dialog
 * or child screen that opens, and then reloads the stored settings object to confirm the value.
 * Small helpers pick a row of the latest list dialog, type into a field, build the screen and read
 * an item's summary line. Several tests then open the map or reopen the same dialog, which proves
 * that the other screens read back the stored value.
 */
package com.welraren.activity.Setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welraren.Fixture;
import com.welraren.LanguageSettings;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Map.MaterialMapActivity;
import com.welraren.dialog.GpsSourceDialog;
import com.welraren.gps.bluetooth.provider.BluetoothGpsActivity;
import com.welraren.license.TokenStore;
import com.welraren.model.SectionData;
import com.welraren.network.HttpClientHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings screen and what it stores (J43, J44, J49-J53). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Picks a row of the latest list dialog. */
    static void choose(int position) {
        // The cast assumes the newest dialog is a MaterialDialog holding a list. Call this only
        // right after a tap that opens such a dialog; otherwise it throws ClassCastException or
        // picks an older dialog.
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds one with no recycled view. The
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The cast fails for any view that is not an EditText. setText replaces the whole content, so
     * the field needs no clearing first.
     */
    static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    static SettingActivity settings() {
        // setup() takes the activity through create, start and resume, so the item summaries are
        // already filled in when a test reads them.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    static String info(SettingActivity screen, int id) {
        // Each setting row is an included layout. The outer id finds the row and the inner
        // textInfo finds its summary, so every row can reuse the same inner id.
        return ((TextView) screen.findViewById(id).findViewById(R.id.textInfo)).getText().toString();
    }

    @Test
    public void languageRestartsTheMapInIt() {
        Fixture.signIn();
        MaterialMapActivity map = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        map.findViewById(R.id.buttonDrawer).performClick();
        Fixture.tap(map.findViewById(R.id.buttonSettings));
        // Advancing 250 ms of main-looper time lets the delayed start of the settings screen run
        // before follow looks for it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250)); // the drawer closes first
        SettingActivity screen = Fixture.follow(map, SettingActivity.class);
        Fixture.tap(screen.findViewById(R.id.itemLang));
        // Row 1 of the language list. It is stored as index 1, and the restarted map then uses
        // Spanish.
        choose(1);
        // A language change finishes the settings screen and starts the map again, so that the new
        // locale is applied.
        assertTrue(screen.isFinishing());
        assertEquals(1, LanguageSettings.load().getIndex());
        MaterialMapActivity again = Fixture.follow(screen, MaterialMapActivity.class);
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
        // The width label reads 10,0m with a comma decimal separator, which shows that both
        // resources and number formatting follow the new language.
        assertEquals("10,0m", ((TextView) again.findViewById(R.id.textWidth)).getText().toString());
    }

    @Test
    public void imperialUnitsShowOnTheMap() {
        Fixture.signIn();
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemUnit));
        // Row 1 is the imperial choice. It changes the summary text and clears the stored metric
        // flag.
        choose(1);
        assertEquals("acre/feet/Mile", info(screen, R.id.itemUnit));
        assertFalse(AppSettings.load().isMetric());
        MaterialMapActivity map = Robolectric.buildActivity(MaterialMapActivity.class).setup().get();
        // A 10 m width gives 10 / 0.3048 = 32.81 feet, which is shown with one decimal as 32.8ft.
        assertEquals("32.8ft", ((TextView) map.findViewById(R.id.textWidth)).getText().toString());
    }

    @Test
    public void receiverPositionTypedAndMovedIsStored() {
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemGPSPrefer));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.editWidth), "8.4");
        type(dialog.findViewById(R.id.editHeight), "6.8");
        // buttonMyStart confirms the dialog. The typed width and height are parsed and stored only
        // on this click.
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertEquals(8.4, AppSettings.load().getGpsPrefWidth(), 1e-9);
        assertEquals(6.8, AppSettings.load().getGpsPrefHeight(), 1e-9);

        Fixture.tap(screen.findViewById(R.id.itemGPSPrefer));
        dialog = ShadowDialog.getLatestDialog();
        // The reopened dialog shows the stored width with two decimals, so 8.4 is shown as "8.40".
        assertEquals("8.40", ((TextView) dialog.findViewById(R.id.editWidth)).getText().toString());
        // One press each of HP and VM moves the offsets by one step of 0.2. The width offset field
        // then reads 0.20, the stored X offset is +0.2 and the stored Y offset is -0.2.
        dialog.findViewById(R.id.buttonHP).performClick();
        dialog.findViewById(R.id.buttonVM).performClick();
        assertEquals("0.20", ((TextView) dialog.findViewById(R.id.editOffsetWidth)).getText().toString());
        dialog.findViewById(R.id.buttonMyStart).performClick();
        assertEquals(0.2, AppSettings.load().getGpsOffsetX(), 1e-9);
        assertEquals(-0.2, AppSettings.load().getGpsOffsetY(), 1e-9);
    }

    @Test
    public void alarmsAreStoredAsTheNavigatorReadsThem() {
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemAlarm));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The check box sits inside an included row, so the row id is resolved first.
        dialog.findViewById(R.id.itemBar).findViewById(R.id.check).performClick();
        // The text "0,5" is stored as 0.5, so the guidance field accepts a comma as the decimal
        // separator.
        type(dialog.findViewById(R.id.editGuidance), "0,5");
        dialog.findViewById(R.id.itemSpeed).findViewById(R.id.check).performClick();
        type(dialog.findViewById(R.id.editSpeed), "12");
        dialog.findViewById(R.id.buttonMyStart).performClick();
        AppSettings stored = AppSettings.load();
        assertTrue(stored.isBarAlarm() && stored.isSpeedAlarm());
        assertEquals(0.5, stored.getBarAlarmDistance(), 1e-9);
        assertEquals(12, stored.getSpeedAlarmLimit(), 1e-9);
    }

    @Test
    public void autoSectionsOkStoresCancelLeavesOffStoresInvalid() {
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemAutoSection));
        SettingSectionsActivity sections = Fixture.follow(screen, SettingSectionsActivity.class);
        // In this first run the switch starts off, so one click turns auto sections on.
        sections.findViewById(R.id.switchOn).performClick();
        ((Spinner) sections.findViewById(R.id.spinnerSections)).setSelection(2);
        // Idling lets the spinner's selection listener run, so the width fields for the chosen
        // count are in place before typing.
        shadowOf(getMainLooper()).idle();
        type(sections.findViewById(R.id.editPercent), "20");
        type(sections.findViewById(R.id.editWidth1), "100");
        type(sections.findViewById(R.id.editWidth2), "200");
        type(sections.findViewById(R.id.editWidth3), "300");
        sections.findViewById(R.id.buttonOK).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The widths sum to 100+200+300+200+100 = 900, which is shown as 9m, so a width unit is a
        // hundredth of a metre. Only the first line of the message is checked.
        assertEquals("Total width is 9m.", confirm.getContentView().getText().toString().split("\n")[0]);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(sections.isFinishing());
        SectionData data = SectionData.load();
        // Spinner row 2 gives five sections. The three typed widths fill one half and the centre,
        // and are mirrored for the other half.
        assertArrayEquals(new int[]{100, 200, 300, 200, 100}, data.getSections());
        // The end index holds the total width, 900, and the start index holds the percentage
        // typed, 20.
        assertEquals(900, data.getEndIndex());
        assertEquals(20, data.getStartIndex());

        Fixture.tap(screen.findViewById(R.id.itemAutoSection));
        sections = Fixture.follow(screen, SettingSectionsActivity.class);
        // Cancel closes the screen without writing, so the data saved by the first run stays
        // valid.
        sections.findViewById(R.id.buttonCancel).performClick();
        assertTrue(sections.isFinishing());
        assertTrue(SectionData.load().isValid());

        Fixture.tap(screen.findViewById(R.id.itemAutoSection));
        sections = Fixture.follow(screen, SettingSectionsActivity.class);
        // Saved data opens with the switch on, so this click turns it off. OK then stores the data
        // at once, marked invalid.
        sections.findViewById(R.id.switchOn).performClick();
        sections.findViewById(R.id.buttonOK).performClick();
        assertFalse(SectionData.load().isValid());
    }

    @Test
    public void additionalSettings() {
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemAdditional));
        SettingAdditionalActivity extra = Fixture.follow(screen, SettingAdditionalActivity.class);
        // Live area starts on and SBAS starts off, so one click each stores false and true.
        extra.findViewById(R.id.itemLiveArea).findViewById(R.id.check).performClick();
        extra.findViewById(R.id.itemSBAS).findViewById(R.id.check).performClick();
        Fixture.tap(extra.findViewById(R.id.itemFreq));
        // The row index itself is stored, so row 1 becomes frequency 1.
        choose(1);
        AppSettings stored = AppSettings.load();
        assertFalse(stored.isLiveArea());
        assertTrue(stored.isSbas());
        assertEquals(1, stored.getGpsFrequency());
        Fixture.tap(extra.findViewById(R.id.itemDiag));
        // The diagnostics item only has to open the Bluetooth GPS screen; it stores nothing.
        Fixture.follow(extra, BluetoothGpsActivity.class);
    }

    @Test
    public void shippingPageNeedsAnOrderToken() {
        Fixture.server();
        SettingActivity screen = settings();
        Fixture.tap(screen.findViewById(R.id.itemShipping));
        // With no order token stored, the shipping item shows a toast and starts no activity.
        assertEquals("No shipping info.", ShadowToast.getTextOfLatestToast());
        new TokenStore(screen).setToken("T42");
        Fixture.tap(screen.findViewById(R.id.itemShipping));
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The page URL is the guide base followed by order/index/, the token and .html, so T42
        // gives …order/index/T42.html.
        assertEquals(HttpClientHelper.guideUrl + "order/index/T42.html", page.getDataString());
    }

    @Test
    public void summariesShowTheStoredValues() {
        // Both values are stored before the screen is built, so the screen's first bind must show
        // them.
        MyApp.getLanguage().setIndex(2);
        // Three valid sections with start 0 and end 300. The summary reports them as enabled and
        // counts the array's length.
        new SectionData(0, 300, new int[]{100, 100, 100}).save();
        SettingActivity screen = settings();
        assertEquals("Portuguese", info(screen, R.id.itemLang));
        // No GPS source is stored here, so the summary shows the first mode name.
        assertEquals(GpsSourceDialog.loadModeNames(screen)[0], info(screen, R.id.itemGPSSrc));
        assertEquals("Status: Enabled, Sections: 3", info(screen, R.id.itemAutoSection));
    }
}
