// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

/** An icon handle: nothing draws it here. */
public final class BitmapDescriptor {
}
