// Stand-in for Google Maps' Marker (see LatLng): keeps what is drawn, as nothing renders it.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        // Nothing renders this stand-in, so there is nothing to take off the screen.
    }
}
