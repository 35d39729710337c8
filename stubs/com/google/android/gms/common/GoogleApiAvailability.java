/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services client).
 * The real class asks the Play services program on the device; this build has no such host
 * program, and its stand-ins (maps, location) are part of the app, so they are always present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The services the app uses are the stand-ins built into it, so they are available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Missing, outdated, disabled or invalid services are the errors a user can fix. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /** A dialog telling the error; requestCode is not used, as there is nothing to start. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // There is only an OK button that closes the dialog. Play services' dialog offers to
        // install, update or enable them.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
