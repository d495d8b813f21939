/*
 * Robolectric tests for the serial GPS, from the settings dialog to parsed NMEA. Fake serial
 * devices are files in a temporary dev folder; the serialport.root property points the app at that
 * folder. The port dialog stores the port and baud in SerialSettings, and SerialGpsProviderService
 * then reads the chosen file and writes into AppState.serialGpsData, which PosGetter samples.
 * CaptureService is checked as the keeper that asks for the serial service again. Every started
 * service is recorded, so endProcess can stop the service threads and clear the property after
 * each test. The last test feeds NmeaLogger directly.
 */
package com.welraren.gps.serialgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.welraren.AppState;
import com.welraren.Fixture;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.activity.Setting.SettingActivity;
import com.welraren.gps.serialgps.settings.SerialSettings;
import com.welraren.license.TokenStore;
import com.welraren.location.PosGetter;
import com.welraren.model.GpsData;
import com.welraren.service.CaptureService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Serial port and baud (J48), the serial GPS (J58), its keeper (J57) and the NMEA it reads. */
@RunWith(RobolectricTestRunner.class)
public class SerialGpsTest {

    /**
     * The GGA parses to 47.5 N, 8.25 E, with 7 satellites used and HDOP 1.2.
     */
    static final String GGA = "$GPGGA,120000,4730.000,N,00815.000,E,1,07,1.2,400.0,M,48.0,M,,*41";
    /**
     * GSA lists five satellites in use (04, 05, 09, 12, 24), followed by 2.5, 1.3 and 2.1; its 1.3
     * is the dop value the tests expect.
     */
    static final String GSA = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";
    /**
     * The GSV reports 08 satellites in view.
     */
    static final String GSV = "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75";

    /**
     * A fresh folder for each test, removed afterwards, so device files never leak from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service started in a test, so endProcess can end their threads.
     */
    private final List<Object> services = new ArrayList<>();

    /** Reads a field the app keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class through its superclasses and returns the first declared
        // field with that name, which makes private fields of a superclass readable too.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field.get(owner);
                }
    }

    /**
     * The services' loops run for the life of the process, which here ends with the test: the serial
     * port is closed as the stop action does, and the loops end while they sleep.
     */
    @After
    public void endProcess() throws Exception {
        for (Object service : services) {
            // The serial service gets the stop action with startId 9, then its processor thread is
            // ended.
            if (service instanceof SerialGpsProviderService) {
                ((SerialGpsProviderService) service).onStartCommand(new Intent("com.welraren.comservice:action_stop"), 0, 9);
                Fixture.endThread((Thread) field(service, "processor"));
            } else {
                // Any other recorded service is the CaptureService, whose three loop threads are
                // ended by name.
                for (String name : new String[]{"captureThread", "uploadThread", "gpsProviderThread"})
                    Fixture.endThread((Thread) field(service, name));
            }
        }
        // Cleared so a later test does not resolve ports in a folder that has been deleted.
        System.clearProperty("serialport.root");
    }

    /** The machine's serial devices: files below serialport.root, each holding the NMEA given. */
    private void device(String name, String... nmea) throws IOException {
        // Every device file lives in the dev subfolder of the temporary root.
        File dev = new File(root.getRoot(), "dev");
        dev.mkdirs();
        // Set on each call with the same value; it must be set before the app looks up ports.
        System.setProperty("serialport.root", root.getRoot().getPath());
        try (FileWriter out = new FileWriter(new File(dev, name))) {
            // Each sentence ends in CR LF, as NMEA lines do.
            for (String line : nmea)
                out.write(line + "\r\n");
        }
    }

    /** Runs the serial GPS service for the start request the app made, as the host does. */
    private SerialGpsProviderService run(Intent started) {
        // Makes sure the intent really targets the serial service before it is built from it.
        assertEquals(SerialGpsProviderService.class.getName(), started.getComponent().getClassName());
        SerialGpsProviderService service = Robolectric.buildService(SerialGpsProviderService.class, started)
                .create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    /** Settings, GPS source, serial, Start: the port dialog. */
    private static Dialog openPortDialog(SettingActivity screen) {
        // The same raw up-touch opens the GPS source dialog here, as it does in the Bluetooth
        // test.
        screen.findViewById(R.id.itemGPSSrc).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Dialog source = ShadowDialog.getLatestDialog();
        // The serial button followed by Start replaces the source dialog with the port dialog,
        // which becomes the latest one.
        source.findViewById(R.id.buttonRS).performClick();
        source.findViewById(R.id.buttonMyStart).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static Spinner spinner(Dialog dialog, int id) {
        return (Spinner) dialog.findViewById(id);
    }

    @Test
    public void chosenPortAndBaudAreStoredAndTheServiceReadsThatPort() throws Exception {
        AppState.count = 1; // a licensed device, as the test sets it
        // Three device files, but only ttymxc1 and ttymxc3 are offered, so ttyS0 is not among the
        // listed ports; only ttymxc3 holds NMEA.
        device("ttymxc1");
        device("ttymxc3", GGA);
        device("ttyS0");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog ports = openPortDialog(screen);
        assertEquals(2, spinner(ports, R.id.SpinnerCOMA).getCount());
        assertEquals("ttymxc3(COM4/422)", spinner(ports, R.id.SpinnerCOMA).getItemAtPosition(1));
        spinner(ports, R.id.SpinnerCOMA).setSelection(1);
        // Baud index 12 is the entry that the stored "9600" below confirms.
        spinner(ports, R.id.SpinnerBaudRateCOMA).setSelection(12);
        ports.findViewById(R.id.buttonMyStart).performClick();

        SerialSettings stored = SerialSettings.load();
        assertEquals(3, stored.getMode());
        assertEquals("9600", stored.getBaudRate());
        assertEquals(AppSettings.GPS_SERIAL, MyApp.getSettings().getGpsSource());
        // The service is run from the start request the Start button made.
        run(shadowOf(screen).getNextStartedService());
        // Position 47.5 shows the service read the GGA from ttymxc3, the chosen port.
        Fixture.idleUntil(() -> AppState.serialGpsData.location != null);
        assertEquals(47.5, AppState.serialGpsData.location.getLatitude(), 1e-9);

        // opened again, the dialog shows what is stored
        ports = openPortDialog(screen);
        // When reopened, the dialog preselects the stored port and baud.
        assertEquals("ttymxc3(COM4/422)", spinner(ports, R.id.SpinnerCOMA).getSelectedItem());
        assertEquals("9600", spinner(ports, R.id.SpinnerBaudRateCOMA).getSelectedItem());
    }

    @Test
    public void deviceWithNoneOfTheListedPortsStoresTheChosenBaud() throws Exception {
        AppState.count = 1; // a licensed device, as the test sets it
        device("ttyS0");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Dialog ports = openPortDialog(screen);
        // With no listed port, the spinner is empty, yet Start still saves the baud and closes the
        // dialog.
        assertEquals(0, spinner(ports, R.id.SpinnerCOMA).getCount());
        spinner(ports, R.id.SpinnerBaudRateCOMA).setSelection(12);
        ports.findViewById(R.id.buttonMyStart).performClick();
        assertEquals("9600", SerialSettings.load().getBaudRate());
        assertFalse(ports.isShowing());
    }

    @Test
    public void serialNmeaGivesThePositionUntilTheSignalEnds() throws Exception {
        AppState.count = 1; // a licensed device, as the test sets it
        MyApp.getSettings().setGpsSource(AppSettings.GPS_SERIAL);
        device("ttymxc0", GGA, GSA, GSV); // the stored defaults: ttymxc0 at 115200 baud
        // Asks the application to start the service; run() takes that request from the
        // application's shadow.
        SerialGpsProviderService.restartService(app);
        SerialGpsProviderService service = run(shadowOf(app).getNextStartedService());

        // what MyService samples in serial mode, once the service tells it is enabled
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final PosGetter getter = new PosGetter(app);
        // Waits for the enabled notification (id 1002) and a PosGetter sample.
        Fixture.idleUntil(() -> shadowOf(notifications).getNotification(1002) != null && getter.tick());
        assertEquals("Serial GPS enabled", text(shadowOf(notifications).getNotification(1002)));
        assertEquals(47.5, PosGetter.getLatitude(), 1e-9);
        assertEquals(8.25, PosGetter.getLongitude(), 1e-9);
        // The dop and the used count come from GSA (1.3 and 5), which was read after GGA (1.2 and
        // 7).
        assertEquals("1.3", getter.getDop());
        assertEquals(5, getter.getSatellitesUsed());
        assertEquals(8, getter.getSatellitesInView());

        // the receiver falls silent
        Fixture.idleUntil(() -> shadowOf(notifications).getNotification(1001) != null);
        assertEquals("No signal from serial GPS", text(shadowOf(notifications).getNotification(1001)));
        // Losing the signal removes the enabled notification and clears the shared position.
        assertNull(shadowOf(notifications).getNotification(1002));
        assertNull(AppState.serialGpsData.location);

        // the system stops the service: the port closes and both its loops end
        Thread[] loops = {(Thread) field(service, "processor"), (Thread) field(field(service, "serialPort"), "readThread")};
        service.onDestroy();
        for (Thread loop : loops) {
            // Waits up to 5 s for each loop, then requires that it has ended.
            loop.join(5000);
            assertFalse(loop.isAlive());
        }
    }

    private static String text(Notification notification) {
        // Reads the notification's main text from its extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void captureServiceKeepsTheSerialGpsRunningWithoutReopeningIt() throws Exception {
        Fixture.server();
        // a licensed device that holds its licence token, as the test sets it
        AppState.count = 1;
        // A stored token, together with AppState.count, stands for a licensed device here.
        new TokenStore(app).setToken("token");
        MyApp.getSettings().setGpsSource(AppSettings.GPS_SERIAL);
        device("ttymxc0", GGA);
        final Application host = app;
        // The capture service is started by hand and recorded, and it requests the serial service,
        // which run() takes next.
        services.add(Robolectric.buildService(CaptureService.class).create().startCommand(0, 1).get());
        SerialGpsProviderService serial = run(shadowOf(host).getNextStartedService());
        Fixture.idleUntil(() -> AppState.serialGpsData.location != null);

        // the keeper asks for the service again: the open port stays open
        final Intent[] again = new Intent[1];
        // Polls until a new start request appears; the assignment inside the lambda keeps the
        // intent it found.
        Fixture.idleUntil(() -> (again[0] = shadowOf(host).getNextStartedService()) != null);
        assertEquals(SerialGpsProviderService.class.getName(), again[0].getComponent().getClassName());
        // A second start command, startId 2; the position stays set right after it, so the port in
        // use was not closed.
        serial.onStartCommand(again[0], 0, 2);
        assertNotNull(AppState.serialGpsData.location);
    }

    @Test
    public void nmeaSentencesGivePositionSatellitesAndDop() {
        GpsData model = new GpsData();
        // NmeaLogger parses the text it is given into the GpsData passed here.
        NmeaLogger nmea = new NmeaLogger(model);
        // position and fix from GGA, south and west, cut across two reads
        nmea.append("$GPGGA,120001,3345.500,S,07030.250,W,2,09,0.8,12\r\n");
        nmea.append(".0,M,30.0,M,,*7A\r\n");
        assertEquals(-33.758333, model.location.getLatitude(), 1e-6);
        assertEquals(-70.504167, model.location.getLongitude(), 1e-6);
        assertEquals(9, model.fixedCount);
        assertEquals("0.8", model.dop);
        // speed over ground from RMC, in knots
        nmea.append("$GPRMC,120001,A,3345.500,S,07030.250,W,10.0,90.0,010124,,*19");
        assertEquals(5.144, model.location.getSpeed(), 0.001);
        // satellites in use and HDOP from GSA; in view from GSV, summed over GPS and GLONASS
        nmea.append(GSA);
        nmea.append(GSV);
        // GLONASS adds 3 in view to the GPS 8, giving 11.
        nmea.append("$GLGSV,1,1,03,65,40,083,46,66,17,308,41,67,07,344,39*5F");
        assertEquals(5, model.fixedCount);
        assertEquals("1.3", model.dop);
        assertEquals(11, model.totalCount);
        // a sentence with a wrong checksum is dropped; one without a fix clears the position only
        nmea.append(GGA.replace("*41", "*42"));
        assertEquals(-33.758333, model.location.getLatitude(), 1e-6);
        // Fix quality 0 clears the location and the used count, but keeps dop and the in-view
        // count.
        nmea.append("$GPGGA,120002,3345.500,S,07030.250,W,0,00,,,M,,M,,*54");
        assertNull(model.location);
        assertEquals(0, model.fixedCount);
        assertEquals("1.3", model.dop);
        assertEquals(11, model.totalCount);
    }
}
