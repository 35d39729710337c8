/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, part of Play
 * services): a camera move, here to a new target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
