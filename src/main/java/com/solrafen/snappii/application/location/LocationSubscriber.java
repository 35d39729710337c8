/*
 * Relays each location and each error of a location stream to a fixed set of listeners, in list
 * order; completion is ignored.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Hands every location of a location stream, and its error, to the listeners.
 */
public class LocationSubscriber extends Subscriber<Location> {
    private final List<OnLocationUpdatedListener> listeners;

    public LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        // Copies the list, so listeners added to or removed from the caller's list afterwards are
        // not affected.
        this.listeners = new ArrayList<>(listeners);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onNext(Location location) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onLocationUpdated(location);
        }
    }
}
