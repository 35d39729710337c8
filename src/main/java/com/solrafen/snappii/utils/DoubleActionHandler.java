package com.solrafen.snappii.utils;

import android.os.SystemClock;

/**
 * Confirms an action by a second request within a time window (e.g. a second back press exits).
 */
public class DoubleActionHandler {
    private final long windowMillis;
    private long firstActionAt = -1;

    public DoubleActionHandler(final int windowMillis) {
        this.windowMillis = windowMillis;
    }

    /**
     * True when this is the second call within the window since the first one (which is then
     * used up); otherwise it arms the window and returns false.
     */
    public synchronized boolean execute() {
        final long now = SystemClock.elapsedRealtime();
        if (firstActionAt >= 0 && now - firstActionAt <= windowMillis) {
            firstActionAt = -1;
            return true;
        }
        firstActionAt = now;
        return false;
    }

    /** Forgets a first call, so the next call starts a new window. */
    public synchronized void cancel() {
        firstActionAt = -1;
    }
}
