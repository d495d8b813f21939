package com.welraren.geo.path;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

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
     * Uses entries 0 and 1 of polyline.getPoints(), so it needs at least two entries; any beyond that are
     * ignored.
     */
    public LatLngPair(Polyline polyline) {
        start = polyline.getPoints().get(0);
        end = polyline.getPoints().get(1);
    }
}
