// Stand-in for Google Maps' OnMapReadyCallback (see model/LatLng).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
