/*
 * Holds one process-wide location strategy under a static lock. init picks live locations when
 * Google Play services report success, and falls back to a constant stored-location strategy
 * otherwise or when the check throws. getStrategy returns whichever strategy is current.
 */
package com.solrafen.snappii.application.location;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Holds the app's location strategy: live device locations where Play services are there, else a
 * constant one that only reads the stored location.
 */
public class LocationProvider {
    private static final String TAG = LocationProvider.class.getSimpleName();

    /**
     * Starts with the constant strategy, so getStrategy never returns null, even before init.
     */
    private static LocationStrategy strategy = new ConstantLocationStrategy();

    private LocationProvider() {
    }

    public static synchronized void init(Context context) {
        LocationStrategy old = strategy;
        LocationStrategy created;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                created = new SavedCurrentLocationStrategy(context);
            } else {
                created = new ConstantLocationStrategy();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Live locations are not available", e);
            created = new ConstantLocationStrategy();
        }
        // The new strategy is built before the old one is unsubscribed and replaced. Each further
        // call to init swaps in a fresh strategy the same way.
        if (old != null) {
            old.unsubscribeToUpdates();
        }
        strategy = created;
    }

    public static synchronized LocationStrategy getStrategy() {
        return strategy;
    }
}
