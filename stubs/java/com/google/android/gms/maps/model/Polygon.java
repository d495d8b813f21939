// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled area on the map: keeps its points; remove() takes it out of the map's list. */
public final class Polygon {
    private final List<Polygon> owner;
    final List<LatLng> points;

    /** Called by GoogleMap.addPolygon, which passes its own polygon list. */
    public Polygon(List<Polygon> owner, PolygonOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    public void remove() {
        owner.remove(this);
    }
}
