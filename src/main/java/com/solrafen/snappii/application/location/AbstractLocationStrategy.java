/*
 * Keeps the last known location, its address and the distance unit in the app preferences, so
 * every strategy instance reads and writes the same values.
 */
package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;

/**
 * The stored side of a location strategy: the current location, its address and the distance
 * units live in the app preferences.
 */
public abstract class AbstractLocationStrategy implements LocationStrategy {

    public AbstractLocationStrategy() {
    }

    @Override
    public Location getLocation() {
        return getPrefs().getCurrentLocation();
    }

    @Override
    public Address getAddress() {
        return getPrefs().getCurrentAddress();
    }

    @Override
    public String getDistanceUnits() {
        return getPrefs().getDistanceUnit();
    }

    @Override
    public void setDistanceUnits(String distanceUnits) {
        getPrefs().setDistanceUnit(distanceUnits);
    }

    @Override
    public void initLocation(Location location, Address address) {
        // Stores the location and the address together, replacing any earlier pair.
        AppPrefs prefs = getPrefs();
        prefs.setCurrentLocation(location);
        prefs.setCurrentAddress(address);
    }

    /**
     * Subclasses can override this to use another preferences object.
     */
    protected AppPrefs getPrefs() {
        return PreferenceManager.getAppPrefs();
    }
}
