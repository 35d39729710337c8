/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API, part of
 * Play services): makes camera moves for the stand-in map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
