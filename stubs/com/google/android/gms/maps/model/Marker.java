/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API, part of Play
 * services): a marker of the stand-in GoogleMap, with its id and position.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final LatLng position;

    public Marker(String id, LatLng position) {
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }
}
