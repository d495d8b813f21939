// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map: keeps its points; remove() takes it out of the map's list. */
public final class Polyline {
    private final List<Polyline> owner;
    List<LatLng> points;

    /** Called by GoogleMap.addPolyline, which passes its own polyline list. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /** A copy, as in the real API. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * This and the three setters below keep nothing; a real polyline redraws with them.
     */
    public void setColor(int color) {
    }

    public void setWidth(float width) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }
}
