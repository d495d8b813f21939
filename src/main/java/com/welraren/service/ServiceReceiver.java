/*
 * Starts MyService and CaptureService when a boot-completed, screen-off or
 * external-applications-available broadcast arrives. Each is started only when the
 * ActivityManager's running-service list lacks its class name, so repeated broadcasts send no
 * extra start requests.
 */
package com.welraren.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)
                || intentAction.equals(Intent.ACTION_SCREEN_OFF)
                || intentAction.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            startServices(context);
        }
    }

    public static void startServices(Context context) {
        // start MyService if not running
        if (!isMyServiceRunning(context)) {
            Intent serviceIntent = new Intent(context, MyService.class);
            // The package is set to the app's own, so the start request is addressed only within
            // it.
            serviceIntent.setPackage("com.welraren");
            context.startService(serviceIntent);
        }

        // start CaptureService if not running
        if (!isCaptureServiceRunning(context)) {
            Intent captureIntent = new Intent(context, CaptureService.class);
            captureIntent.setPackage("com.welraren");
            context.startService(captureIntent);
        }
    }

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The whole running-service list is scanned and matched by fully qualified class name; the
        // two check methods differ only in the class compared.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCaptureServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CaptureService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
