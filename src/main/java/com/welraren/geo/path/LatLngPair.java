package com.welraren.geo.path;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.j;

public class LatLngPair {
    public LatLng start;
    public LatLng end;

    public LatLngPair() {
    }

    public LatLngPair(LatLng s, LatLng e) {
        start = s;
        end = e;
    }

    /**
     * Uses entries 0 and 1 of polyline.b(), so it needs at least two entries; any beyond that are
     * ignored.
     */
    public LatLngPair(j polyline) {
        start = (LatLng) polyline.b().get(0);
        end = (LatLng) polyline.b().get(1);
    }
}
