/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResult (Google Play services
 * location client): the status of a location settings check, with the request it answers.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {
    private final Status status;
    private final LocationSettingsRequest request;

    public LocationSettingsResult(Status status, LocationSettingsRequest request) {
        this.status = status;
        this.request = request;
    }

    public Status getStatus() {
        return status;
    }

    public LocationSettingsRequest getRequest() {
        return request;
    }
}
