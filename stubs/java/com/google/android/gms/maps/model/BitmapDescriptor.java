// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An icon handle: the resource id or bitmap it was made from. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
