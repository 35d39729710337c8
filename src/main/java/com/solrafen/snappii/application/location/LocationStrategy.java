/*
 * Contract for a source of the current location and address: callers can seed both, start and stop
 * updates, read and set distance units, and check location access from an activity before relying
 * on updates.
 */
package com.solrafen.snappii.application.location;

import android.app.Activity;
import android.location.Address;
import android.location.Location;

import rx.Observable;

public interface LocationStrategy {
    Location getLocation();
    Address getAddress();

    void subscribeToUpdates();
    void unsubscribeToUpdates();

    String getDistanceUnits();
    void setDistanceUnits(String distanceUnits);

    void initLocation(Location location, Address address);

    Observable<Boolean> checkLocation(Activity activity);
}
