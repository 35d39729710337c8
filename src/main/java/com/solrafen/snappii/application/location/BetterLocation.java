package com.solrafen.snappii.application.location;

import android.location.Location;

import rx.functions.Func1;

/**
 * Lets a location through only when it is better than the last one let through: much newer, or
 * more accurate, or as new and not much less accurate from the same provider.
 */
public class BetterLocation implements Func1<Location, Boolean> {
    /**
     * 2 minutes, that is 120000 ms.
     */
    private static final long SIGNIFICANT_TIME_MS = 2 * 60 * 1000;
    private static final float SIGNIFICANT_ACCURACY_LOSS_M = 200f;

    /**
     * Read and written only inside the synchronized call.
     */
    private Location best;

    @Override
    public synchronized Boolean call(Location location) {
        if (location == null) {
            // A null location never passes and leaves best unchanged.
            return false;
        }
        if (isBetter(location, best)) {
            best = location;
            return true;
        }
        return false;
    }

    static boolean isBetter(Location location, Location current) {
        if (current == null) {
            return true;
        }
        long timeDelta = location.getTime() - current.getTime();
        // For example, 121 s newer always wins, whatever its accuracy.
        if (timeDelta > SIGNIFICANT_TIME_MS) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_TIME_MS) {
            return false;
        }
        boolean newer = timeDelta > 0;
        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        // Accuracy is a radius, so a smaller value is better. A more accurate fix wins even if it
        // is up to 2 minutes older.
        if (accuracyDelta < 0) {
            return true;
        }
        // Two locations with no provider count as the same provider.
        boolean sameProvider = location.getProvider() == null
                ? current.getProvider() == null
                : location.getProvider().equals(current.getProvider());
        // From here on only newer fixes can win; an equally old, not more accurate fix is
        // rejected.
        if (newer && accuracyDelta == 0) {
            return true;
        }
        // Example: 30 s newer and 150 m less accurate, same provider, passes; 250 m less accurate
        // fails.
        return newer && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS_M && sameProvider;
    }
}
