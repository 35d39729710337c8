/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps Android API, part of Play
 * services). The stand-in map needs no set-up, so there is nothing to initialize.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * This does nothing, whereas the real call prepares the Maps library before use.
     */
    public static void initialize(Context context) {
    }
}
