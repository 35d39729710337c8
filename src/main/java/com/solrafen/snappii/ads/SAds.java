package com.solrafen.snappii.ads;

import android.util.Log;

/**
 * Stands in for the ad service (an ad network's SDK, which is not part of this build): it is
 * started with the devices that would get test ads, shows no ads and never pays out.
 */
public class SAds {
    private static final String TAG = SAds.class.getSimpleName();

    private SAds() {
    }

    /**
     * The ids are only counted for the log line; a null array counts as zero test devices.
     */
    public static void init(String[] testDeviceIds) {
        Log.i(TAG, "Ads stand-in: no ads are shown (" + (testDeviceIds != null ? testDeviceIds.length : 0)
                + " test devices)");
    }
}
