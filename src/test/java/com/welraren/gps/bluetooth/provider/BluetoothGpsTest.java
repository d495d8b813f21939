/*
 * Robolectric test of the Bluetooth GPS path, from the settings dialog to a parsed position. A
 * paired receiver is registered with the shadow Bluetooth adapter, and choosing the Bluetooth
 * source in settings leads to the device picker. Picking the receiver starts
 * BluetoothGpsProviderService, which the test runs by hand from the started intent. NMEA bytes
 * written into the shadow socket's input stream are read by the service, so PosGetter's values and
 * the picker's text view can be checked. The test then closes the stream and destroys the service
 * so the reader thread ends.
 */
package com.welraren.gps.bluetooth.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.location.PosGetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.UUID;

/** The Bluetooth GPS (J59): the receiver picked among the paired devices, its NMEA read and shown. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsTest {

    @Test
    public void pairedReceiverChosenInSettingsGivesPositions() throws Exception {
        AppState.count = 1; // a licensed device, as the test sets it
        // the host's Bluetooth: one paired receiver
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The picker lists the paired device by this name and its address.
        shadowOf(receiver).setName("GPS 10");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));

        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The item is driven by a raw up-touch event at (1, 1) rather than performClick, and it
        // opens the GPS source dialog.
        screen.findViewById(R.id.itemGPSSrc).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog source = ShadowDialog.getLatestDialog();
        source.findViewById(R.id.buttonBT).performClick();
        // Start stores the Bluetooth source before the picker opens.
        source.findViewById(R.id.buttonMyStart).performClick();
        assertEquals(AppSettings.GPS_BLUETOOTH, MyApp.getSettings().getGpsSource());
        final BluetoothGpsActivity picker = Fixture.follow(screen, BluetoothGpsActivity.class);
        ListView devices = (ListView) picker.findViewById(R.id.listDevices);
        // Each list entry is the device name and its address on two lines.
        assertEquals("GPS 10\n00:11:22:33:44:55", devices.getItemAtPosition(0));
        // Picking the receiver starts the service again; the started intent is taken below.
        devices.performItemClick(null, 0, 0);

        // the host runs the service the screen restarted; the receiver sends its NMEA
        Intent started = shadowOf(picker).getNextStartedService();
        // The service is built from the very intent the picker started, so it receives whatever
        // the picker put in it.
        ServiceController<BluetoothGpsProviderService> service = Robolectric.buildService(BluetoothGpsProviderService.class, started);
        service.create().startCommand(0, 1);
        // The well-known Serial Port Profile UUID; the service reads from this socket's input
        // stream.
        BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // GGA 4730.000,N is 47° + 30′/60 = 47.5, and 00815.000,E is 8° + 15′/60 = 8.25; it reports
        // 07 satellites used with HDOP 1.2. The GSV sentence reports 08 in view.
        shadowOf(socket).getInputStreamFeeder().write(("$GPGGA,120000,4730.000,N,00815.000,E,1,07,1.2,400.0,M,48.0,M,,*41\r\n"
                + "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75\r\n").getBytes("US-ASCII"));
        final PosGetter getter = new PosGetter(picker);
        // Polls until a sample is taken, the GSV count has arrived, and the picker shows the raw
        // text.
        Fixture.idleUntil(() -> getter.tick() && getter.getSatellitesInView() == 8
                && ((TextView) picker.findViewById(R.id.textGpsData)).getText().toString().contains("$GPGSV"));
        assertEquals(47.5, PosGetter.getLatitude(), 1e-9);
        assertEquals(8.25, PosGetter.getLongitude(), 1e-9);
        assertEquals("1.2", getter.getDop());
        assertEquals(7, getter.getSatellitesUsed());
        // The raw text is shown in arrival order, so it begins with the GGA line.
        assertTrue(((TextView) picker.findViewById(R.id.textGpsData)).getText().toString().startsWith("$GPGGA,120000"));
        shadowOf(socket).getInputStreamFeeder().close();       // the receiver goes away: the reading thread ends
        service.destroy();
    }
}
