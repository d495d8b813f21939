/* Stand-in for Fabric (a crash-reporting service, not to be had here): it only logs locally. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        // Only logs; the real call starts each kit.
        Log.i("Fabric", "crash reporting logs locally (" + kits.length + " kits)");
    }
}
