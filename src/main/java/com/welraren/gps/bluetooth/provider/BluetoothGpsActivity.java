/*
 * Lists the paired Bluetooth devices and marks the one saved in preferences. A tap saves the
 * tapped address and restarts the provider service so it reconnects to that device. While the
 * screen is in front, a receiver for the service's "data" broadcasts appends each NMEA line to the
 * text view.
 */
package com.welraren.gps.bluetooth.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welraren.MyApp;
import com.welraren.R;
import com.welraren.activity.CustomActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the Bluetooth GPS receiver among the paired devices, restarts BluetoothGpsProviderService
 * with it and shows the lines the service receives.
 */
public class BluetoothGpsActivity extends CustomActivity implements AdapterView.OnItemClickListener {

    protected ListView deviceList;
    protected TextView dataText;
    /**
     * Kept in the same order as the list rows, so a row position indexes straight into it.
     */
    private List<String> addresses = new ArrayList<>();

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text only grows while the screen is shown; it is cleared when another device is
            // picked.
            dataText.append(intent.getStringExtra("extra") + "\n");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_gps);
        setupToolbar(getString(R.string.title_bluetooth_gps));

        deviceList = (ListView) findViewById(R.id.listDevices);
        dataText = (TextView) findViewById(R.id.textGpsData);
        loadDevices();
    }

    private void loadDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; the list then stays empty
        // and no click listener is set.
        if (adapter == null) {
            showMessage(getString(R.string.msg_no_bluetooth));
            return;
        }
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addresses.add(device.getAddress());
            names.add(device.getName() + "\n" + device.getAddress());
        }
        deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // indexOf gives -1 when the saved device is no longer paired, and then no row is checked.
        int saved = addresses.indexOf(MyApp.getPrefs().getString(BluetoothGpsProviderService.KEY_DEVICE_ADDRESS));
        if (saved >= 0) deviceList.setItemChecked(saved, true);
        deviceList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved before the restart, because the service reads the address from preferences when it
        // connects.
        MyApp.getPrefs().putString2(BluetoothGpsProviderService.KEY_DEVICE_ADDRESS, addresses.get(position));
        dataText.setText("");
        BluetoothGpsProviderService.restart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so lines sent in the
        // background are not shown.
        registerReceiver(dataReceiver, new IntentFilter("data"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(dataReceiver);
        super.onPause();
    }
}
