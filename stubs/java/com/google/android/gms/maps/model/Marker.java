// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map: keeps what it was given; remove() takes it out of the map's list. */
public final class Marker {
    private final List<Marker> owner;
    LatLng position;
    float rotation;
    boolean visible = true;
    final MarkerOptions options;

    /** Called by GoogleMap.addMarker, which passes its own marker list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
        position = options.position;
        rotation = options.rotation;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
