/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API, part of
 * Play services): told when MapView.getMapAsync has the map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
