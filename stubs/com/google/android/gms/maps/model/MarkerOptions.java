/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API, part of
 * Play services): where a marker added to the stand-in GoogleMap goes.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
