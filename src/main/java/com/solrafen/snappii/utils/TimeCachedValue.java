package com.solrafen.snappii.utils;

import android.os.SystemClock;

/**
 * Holds a value for a limited time: get() returns it until the lifetime (in seconds) has passed
 * since the last update, then null.
 */
public class TimeCachedValue<T> {
    private final long lifetimeMillis;
    private T value;
    private long updatedAt;
    private boolean set;

    public TimeCachedValue(final long lifetimeSeconds) {
        // For example, 300 seconds becomes 300000 ms.
        this.lifetimeMillis = lifetimeSeconds * 1000L;
    }

    public synchronized T get() {
        // elapsedRealtime ignores wall-clock changes and keeps counting through sleep. At exactly
        // the lifetime the value is still returned, because the check is a strict >. Expired
        // values are dropped so that they can be collected.
        if (!set || SystemClock.elapsedRealtime() - updatedAt > lifetimeMillis) {
            value = null;
            set = false;
        }
        return value;
    }

    public synchronized void update(final T newValue) {
        value = newValue;
        updatedAt = SystemClock.elapsedRealtime();
        // Without this flag, the 0 held in updatedAt before the first update would look fresh soon
        // after boot.
        set = true;
    }
}
