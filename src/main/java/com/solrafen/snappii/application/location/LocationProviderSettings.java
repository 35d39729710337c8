package com.solrafen.snappii.application.location;

import com.google.android.gms.location.LocationRequest;

/**
 * How live locations are requested: the accuracy (a location request priority), the update
 * intervals in milliseconds, the longest wait for an update before the request is retried, and
 * how many times it is retried.
 */
public class LocationProviderSettings {
    /**
     * Balanced power priority. Updates every 60000 ms (1 min), no faster than 10000 ms (10 s),
     * wait at most 300000 ms (5 min), retried 3 times.
     */
    public static final LocationProviderSettings DEFAULT = new LocationProviderSettings(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 60000L, 10000L, 5 * 60000L, 3L);

    /**
     * A LocationRequest priority constant, not a distance in metres.
     */
    private final int requestAccuracy;
    private final long requestUpdateInterval;
    private final long requestFastestUpdateInterval;
    private final long requestMaxUpdateInterval;
    private final long requestRetryCount;

    /**
     * Values are stored as given, without range checks.
     */
    public LocationProviderSettings(int requestAccuracy, long requestUpdateInterval, long requestFastestUpdateInterval,
                                    long requestMaxUpdateInterval, long requestRetryCount) {
        this.requestAccuracy = requestAccuracy;
        this.requestUpdateInterval = requestUpdateInterval;
        this.requestFastestUpdateInterval = requestFastestUpdateInterval;
        this.requestMaxUpdateInterval = requestMaxUpdateInterval;
        this.requestRetryCount = requestRetryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public long getRequestRetryCount() {
        return requestRetryCount;
    }
}
