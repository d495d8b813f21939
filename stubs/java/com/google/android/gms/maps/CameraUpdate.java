// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, applied by GoogleMap.moveCamera/animateCamera. Made by CameraUpdateFactory. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, from the current one and the map view's size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            double x1 = GoogleMap.worldX(bounds.southwest.longitude);
            double x2 = GoogleMap.worldX(bounds.northeast.longitude);
            if (x2 < x1) x2 += GoogleMap.TILE_SIZE;
            double y1 = GoogleMap.worldY(bounds.northeast.latitude);
            double y2 = GoogleMap.worldY(bounds.southwest.latitude);
            double w = Math.max(1, width - 2 * padding);
            double h = Math.max(1, height - 2 * padding);
            double z = Math.min(x2 > x1 ? log2(w / (x2 - x1)) : Double.MAX_VALUE,
                    y2 > y1 ? log2(h / (y2 - y1)) : Double.MAX_VALUE);
            LatLng center = GoogleMap.fromWorld((x1 + x2) / 2, (y1 + y2) / 2);
            return new CameraPosition(center, (float) Math.min(z, GoogleMap.MAX_ZOOM), 0, 0);
        }
        return new CameraPosition(target, zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
