/*
 * Lets the user pick a serial port and baud rate for the serial GPS source. Ports found by
 * SerialPortFinder are shown with readable labels, and the port and baud saved in AppState's
 * serial settings are preselected. On Start, changes are written back; only when the port or baud
 * actually changed are the settings saved and SerialGpsProviderService restarted. Cancel closes
 * without touching the settings.
 */
package com.welraren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import android_serialport_api.SerialPortFinder;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.AppSettings;
import com.welraren.gps.serialgps.SerialGpsProviderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortDialog extends Dialog implements View.OnClickListener{
    protected Spinner portSpinner;
    protected Spinner baudSpinner;
    protected Button startButton;
    protected Button cancelButton;
    AppSettings settings;

    public SerialPortDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = MyApp.getSettings();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_dialog_gps_serial_gps_setting);
        this.setCancelable(false);
        // bindViews must run first because it assigns the spinners that populateSpinners fills.
        bindViews(this);
        populateSpinners();
    }

    private void populateSpinners() {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        // Only the five /dev/ttymxc0 to /dev/ttymxc4 paths get a list entry. Example: finding
        // "/dev/ttymxc1" and "/dev/ttyS0" lists only "ttymxc1(COM2/232)".
        String[] ports = serialPortFinder.getAllDevicesPath();
        ////////////////////////Add values to Spinner of Port of COM A//////////////////////////////////////
        List<String> portList = new ArrayList<String>();
        for (int i = 0; i < ports.length; i++) {
            if(ports[i].equals("/dev/ttymxc0"))
                portList.add("ttymxc0(COM1/232)");
            if(ports[i].equals("/dev/ttymxc1"))
                portList.add("ttymxc1(COM2/232)");
            if(ports[i].equals("/dev/ttymxc2"))
                portList.add("ttymxc2(EmbeddedGPS)");
            if(ports[i].equals("/dev/ttymxc3"))
                portList.add("ttymxc3(COM4/422)");
            if(ports[i].equals("/dev/ttymxc4"))
                portList.add("ttymxc4(Unknown/485)");
        }
        // Every label starts with "ttymxc" and a digit, so the alphabetical sort orders entries by
        // device number.
        Collections.sort(portList);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, portList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        portSpinner.setAdapter(dataAdapter);
        // The saved port is a device number; its entry is selected when the list has it,
        // otherwise the first entry stays selected.
        for (int i = 0; i < portList.size(); i++) {
            // Example: saved mode 3 matches the prefix "ttymxc3", which selects
            // "ttymxc3(COM4/422)".
            if(portList.get(i).startsWith("ttymxc" + AppState.getSerialSettings().getMode()))
                portSpinner.setSelection(i);
        }

        // Baud rates come from a resource array, and settings keep the position in that array, not
        // the rate itself.
        ArrayAdapter<CharSequence> baudAdapter = ArrayAdapter.createFromResource(getContext(), R.array.baudrates_value, android.R.layout.simple_spinner_item);
        baudAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudSpinner.setAdapter(baudAdapter);
        // Preselects the saved position, so that position has to lie within the array's range.
        baudSpinner.setSelection(AppState.getSerialSettings().getBaudRateIndex());
    }

    @Override
    public void onClick(View view) {
        // Cancel closes without writing anything to the serial settings.
        if (view.getId() == R.id.buttonMyCancel) {
            dismiss();
        }
        else if (view.getId() == R.id.buttonMyStart) {
            boolean portChanged = false;

            // Labels map back to port numbers by their device index. The EmbeddedGPS entry has no
            // branch, so choosing it leaves portChanged false.
            if ("ttymxc0(COM1/232)".equals(portSpinner.getSelectedItem())) {
                // The boolean returned by setMode is used as the port-changed flag.
                portChanged = AppState.getSerialSettings().setMode(0);
            }
            else if ("ttymxc1(COM2/232)".equals(portSpinner.getSelectedItem())) {
                portChanged = AppState.getSerialSettings().setMode(1);
            }
            else if ("ttymxc3(COM4/422)".equals(portSpinner.getSelectedItem())) {
                portChanged = AppState.getSerialSettings().setMode(3);
            }
            else if ("ttymxc4(Unknown/485)".equals(portSpinner.getSelectedItem())) {
                portChanged = AppState.getSerialSettings().setMode(4);
            }

            //////////////////Changing Baudrates///////////////////////////////
            boolean baudChanged = AppState.getSerialSettings().setBaudRateIndex(baudSpinner.getSelectedItemPosition());

            // Saving and restarting happen only when either setter reports a change. Example: same
            // port with a new baud position saves the settings and restarts the service.
            if (portChanged || baudChanged) {
                AppState.getSerialSettings().save();
                SerialGpsProviderService.restartService(MyApp.getContext());
            }

            dismiss();
        }
    }

    /**
     * Looks up the four views in the given dialog and routes both buttons to this class's onClick,
     * which tells them apart by view id.
     */
    private void bindViews(Dialog dlg) {
        portSpinner = (Spinner) dlg.findViewById(R.id.SpinnerCOMA);
        baudSpinner = (Spinner) dlg.findViewById(R.id.SpinnerBaudRateCOMA);
        cancelButton = (Button) dlg.findViewById(R.id.buttonMyCancel);
        cancelButton.setOnClickListener(this);
        startButton = (Button) dlg.findViewById(R.id.buttonMyStart);
        startButton.setOnClickListener(this);
    }
}
