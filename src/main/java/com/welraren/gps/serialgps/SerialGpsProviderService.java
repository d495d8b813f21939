/*
 * Runs an Android service that reads packets from a serial GPS port, queues them, and handles them
 * on one background thread. PortListener's packet callback adds each packet to the
 * SentenceProcessor queue. The thread takes one packet every 50 ms: it logs the packet's NMEA
 * lines, broadcasts the current GPS data text, and shows an "enabled" notification. When the queue
 * is empty it counts idle ticks and, after enough of them, resets the data and shows a "no signal"
 * notification. Start commands open, reopen or close the port.
 */
package com.welraren.gps.serialgps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welraren.AppState;
import com.welraren.R;
import com.welraren.gps.serialgps.packet.SerialPacket;
import com.welraren.gps.serialgps.serialport.SerialPortReader;
import com.welraren.gps.serialgps.settings.SerialSettings;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * onCreate builds the listener and starts the processor thread once per service instance;
 * onDestroy closes the port and interrupts that thread.
 */
public class SerialGpsProviderService extends Service {

    private NotificationManager notificationManager;


    private final IBinder binder = new LocalBinder();
    private PortListener serialPort;
    private SentenceProcessor processor;
    private final String tag = "SerialGpsProviderService";
    /**
     * Starts the service; the port is opened unless it is open already (restartService reopens it).
     */
    public static void launch(Context context) {
        context.startService(new Intent(context, SerialGpsProviderService.class));
    }


    /**
     * Receives every line of every packet that came from the current device path.
     */
    private NmeaLogger nmeaLogger = new NmeaLogger();


    /**
     * The restart action makes onStartCommand close and reopen the port even when it is already
     * open, so changed serial settings take effect.
     */
    public static void restartService(Context context) {
        Intent service = new Intent(context, SerialGpsProviderService.class);
        service.setAction("com.welraren.comservice:action_restart");
        context.startService(service);
    }
    /**
     * These counters and flags are read and written only from the processor thread, through
     * handleSentence and checkSignalTimeout. noSignalCount counts consecutive empty polls.
     */
    int noSignalCount = 0;
    /**
     * signalLost and enabledNotified flip against each other, so each notification is posted once
     * per change between signal and no signal.
     */
    boolean signalLost = false;
    boolean enabledNotified = false;
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        serialPort = new PortListener();
        processor = new SentenceProcessor();
        processor.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A plain start with no action opens the port only when it is closed. Any other
            // action, or a plain start while the port is open, does nothing.
            if ("com.welraren.comservice:action_restart".equals(action) || (action == null && !serialPort.isOpen())) {
                openSerialPort();
            } else {
                if ("com.welraren.comservice:action_stop".equals(action)) {
                    closePort(serialPort);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        closePort(serialPort);
        // The interrupt ends the run loop. If it lands during sleep, the catch block sets the flag
        // again.
        processor.interrupt();
        super.onDestroy();
    }



    private  void openSerialPort(){

        // Closing first means a restart always reopens the port with fresh settings. The reset
        // clears data left from the previous connection.
        closePort(serialPort);
        AppState.serialGpsData.reset();

            if(serialPort == null || !serialPort.isOpen())
            {

                try
                {

                    SerialSettings settings = AppState.getSerialSettings();
                    // Port values other than 0, 1, 3 and 4 keep the previously set device path.
                    if(settings.getMode()==0)
                        serialPort.setDevicePath("/dev/ttymxc0");
                    else if(settings.getMode()==1)
                        serialPort.setDevicePath("/dev/ttymxc1");
                    else if(settings.getMode()==3)
                        serialPort.setDevicePath("/dev/ttymxc3");
                    else if(settings.getMode()==4)
                        serialPort.setDevicePath("/dev/ttymxc4");

                    // The baud rate comes from the settings on every open.
                    serialPort.setBaudRate(AppState.getSerialSettings().getBaudRate());
                    System.out.println("Com is : " +serialPort.getDevicePath());

                    // A failed open is only printed. The service keeps running, and the idle path
                    // reports no signal after about a second.
                    openPort(serialPort);

                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
    }
    private void openPort(final SerialPortReader portReader) {
        try {

            portReader.open();

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        }
    }

    private void closePort(final SerialPortReader portReader) {
        if (portReader != null) {
            portReader.close();
        }
    }

    // Called when no packet is queued; after more than 20 idle ticks the signal is reported lost.
    private void checkSignalTimeout()
    {
        // Each empty poll is followed by a 50 ms sleep, so the 21st consecutive empty poll, after
        // about 1.05 s, passes this check.
        noSignalCount++;
        if(noSignalCount>20)
        {
            // The counter restarts, so during a long outage the data is reset about every 1.05 s,
            // but the notification is posted only once while signalLost stays true.
            noSignalCount = 0;
            AppState.serialGpsData.reset();
            if(!signalLost)
            {
                signalLost = true;
                enabledNotified = false;

                notificationManager.cancel(1002);
                showNotification(null, "Serial GPS", "No signal from serial GPS", R.drawable.ic_notify_disabled, 1001);
            }

        }
    }
    
    private void handleSentence(SerialPacket packet) {

        // Any packet, even one from another device path, cancels the no-signal notice and resets
        // the idle count.
        notificationManager.cancel(1001);
        noSignalCount = 0;
        // Only packets from the current device path are logged and broadcast. Packets queued from
        // an earlier path still count as signal.
        if(packet.devicePath.equals(serialPort.getDevicePath())) {

            StringBuilder sb = new StringBuilder();


            // Bytes are decoded with the platform default charset. Each piece is logged with CRLF
            // added back, including a final piece that had no terminator.
            String s = new String(packet.data);
            String[] lines = s.split("\r\n");

            for (int i = 0; i < lines.length; i++) {
                nmeaLogger.append(lines[i] + "\r\n");
            }

            // The broadcast carries the text form of the shared GPS data, not the raw packet.
            sb.append(AppState.serialGpsData.toString()).append("\n");
            Intent intent = new Intent("data");
            intent.putExtra("extra", sb.toString());
            sendBroadcast(intent);
        }

        if(!enabledNotified)
        {
            enabledNotified = true;
            signalLost = false;
            Intent i = new Intent(this,SerialGpsProviderService.class);
            i.setAction("com.welraren.comservice:action_restart");

            // Tapping the notification sends the restart action to this service.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
            showNotification(PendingIntent.getService(this,
                            0, i, PendingIntent.FLAG_CANCEL_CURRENT)
                    , "Serial GPS", "Serial GPS enabled", R.drawable.ic_notify,1002);

        }

    }

    /**
     * The default notification sound plays on every post. Auto-cancel is off, so the notice stays
     * after a tap. Errors are printed and swallowed.
     */
    private void showNotification(PendingIntent pendingIntent, String title, String text, int iconResourceId, int notificationTag) {
        try {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat
                    .Builder(this)
                    .setSmallIcon(iconResourceId)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setAutoCancel(false)
                    .setSound(alarmSound);
            if (pendingIntent != null) {
                notificationBuilder
                        .setContentIntent(pendingIntent);
            }
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notificationTag, notification);
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Passes packets to the processor thread instead of handling them inside the callback.
     */
    private class PortListener extends SerialPortReader {

        public PortListener() {
            super();
        }

        @Override
        protected void onPacketReceived(SerialPacket packet) {

            processor.enqueue(packet);
        }
    }

    private class SentenceProcessor extends Thread {

        /**
         * LinkedList is not thread-safe, so poll and add both synchronize on this thread object.
         */
        private Queue<SerialPacket> queue = new LinkedList<SerialPacket>();

        @Override
        public void run() {
            super.run();

            // At most one packet is handled per 50 ms tick, so the queue grows if packets arrive
            // faster than that.
            while(!isInterrupted()){

                SerialPacket packet;
                synchronized (this) {
                    packet = queue.poll();
                }
                if(packet != null){
                    handleSentence(packet);
                }else{
                    checkSignalTimeout();
                }

                try{
                    Thread.sleep(50);
                }catch(Exception e){
                    e.printStackTrace();
                    interrupt(); // sleep cleared the flag that ends the loop
                }

            }
        }

        public synchronized void enqueue(SerialPacket packet){
            queue.add(packet);
        }
    }

    public class LocalBinder extends Binder {
    }


}
