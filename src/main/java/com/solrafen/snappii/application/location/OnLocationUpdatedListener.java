package com.solrafen.snappii.application.location;

import android.location.Location;

/**
 * Receives the device locations of a live location subscription.
 */
public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    /**
     * Called when the stream fails; no locations follow.
     */
    void onError(Throwable e);
}
