// Stand-in for Google Maps' Circle (see LatLng): keeps what is drawn, as nothing renders it.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        // Nothing renders this stand-in, so there is nothing to take off the screen.
    }
}
