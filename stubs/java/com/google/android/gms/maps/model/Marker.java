// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map: keeps its position; remove() takes it out of the map's list. */
public final class Marker {
    private final List<Marker> owner;
    LatLng position;

    /** Called by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Ignored here, as is setVisible below; a real marker turns or hides.
     */
    public void setRotation(float rotation) {
    }

    public void setVisible(boolean visible) {
    }
}
