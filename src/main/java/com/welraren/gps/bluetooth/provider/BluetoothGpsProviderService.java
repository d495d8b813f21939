/*
 * Runs one background reader for the chosen receiver. launch and restart send start intents.
 * onStartCommand connects on a restart, or on a start when no reader thread is alive. connect
 * always drops the old thread, clears the shared data and starts a new ReadThread for the saved
 * address. The thread owns the socket, and both disconnect and the thread's own end go through
 * close, which flags the thread to stop and closes the socket to unblock it.
 */
package com.welraren.gps.bluetooth.provider;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.welraren.AppState;
import com.welraren.MyApp;
import com.welraren.gps.serialgps.NmeaLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Reads NMEA from the chosen paired Bluetooth GPS receiver over RFCOMM (serial port profile) into
 * AppState.bluetoothGpsData, and broadcasts each line as action "data" with extra "extra". Bluetooth
 * counterpart of SerialGpsProviderService.
 */
public class BluetoothGpsProviderService extends Service {

    /**
     * Preference key (MyApp.getPrefs()) of the chosen receiver's Bluetooth address.
     */
    public static final String KEY_DEVICE_ADDRESS = "setting_bt_gps_address";

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String ACTION_START = "com.welraren.btservice:action_start";
    private static final String ACTION_RESTART = "com.welraren.btservice:action_restart";

    /**
     * Only touched on the main thread, from onStartCommand, connect, disconnect and onDestroy.
     */
    private ReadThread readThread;

    /**
     * Connects unless a connection is already running.
     */
    public static void launch(Context context) {
        Intent service = new Intent(context, BluetoothGpsProviderService.class);
        service.setAction(ACTION_START);
        context.startService(service);
    }

    /**
     * Closes the connection and connects again.
     */
    public static void restart(Context context) {
        Intent service = new Intent(context, BluetoothGpsProviderService.class);
        service.setAction(ACTION_RESTART);
        context.startService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return of super.onStartCommand lets the system restart the service with a
        // null intent; such a restart keeps the service alive but connects nothing.
        if (intent != null) {
            String action = intent.getAction();
            // isAlive catches a thread that ended on its own after a lost connection, so a later
            // launch reconnects.
            if (ACTION_RESTART.equals(action) || (ACTION_START.equals(action) && (readThread == null || !readThread.isAlive()))) {
                connect();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private void connect() {
        // Closing first keeps at most one reader running at a time.
        disconnect();
        AppState.bluetoothGpsData.reset();

        String address = MyApp.getPrefs().getString(KEY_DEVICE_ADDRESS);
        // With no saved device readThread stays null, so a later launch tries again.
        if (TextUtils.isEmpty(address)) return;

        readThread = new ReadThread(address);
        readThread.start();
    }

    private void disconnect() {
        if (readThread != null) {
            readThread.close();
            readThread = null;
        }
    }

    /**
     * Connects and reads on its own thread, because both block. A lost connection clears
     * bluetoothGpsData; restart connects again.
     */
    private class ReadThread extends Thread {

        private final String address;
        private final NmeaLogger nmeaLogger = new NmeaLogger(AppState.bluetoothGpsData);
        private volatile boolean running = true;
        private BluetoothSocket socket;

        ReadThread(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.cancelDiscovery();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                // close is synchronized on the same object. It either runs before this block, and
                // run stops here, or after it and finds the socket to close, which makes a blocked
                // connect or readLine throw and ends the loop.
                synchronized (this) {
                    if (!running) return;
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
                socket.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                String line;
                // readLine returns null when the stream ends; running is volatile, so a close from
                // the main thread is seen here.
                while (running && (line = reader.readLine()) != null) {
                    nmeaLogger.append(line + "\r\n");

                    Intent intent = new Intent("data");
                    intent.putExtra("extra", line);
                    sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // running is false only after close. A connection that ended or failed on its own
            // still has running true and clears the data itself, while a thread stopped by
            // disconnect leaves the data alone, so it cannot wipe what the next thread fills.
            if (running) {
                AppState.bluetoothGpsData.reset();
                close();
            }
        }

        /**
         * socket is still null if run has not reached its synchronized block; setting running to
         * false then stops run there.
         */
        synchronized void close() {
            running = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
