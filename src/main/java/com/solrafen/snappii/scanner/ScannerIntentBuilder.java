package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;

/**
 * Simple builder for scanner intents
 *
 */
public class ScannerIntentBuilder {
    /**
     * Every mode method returns this unchanged, and build() always returns null.
     */
    public ScannerIntentBuilder(Context context) {

    }

    public ScannerIntentBuilder qrMode() {
        return this;
    }

    public ScannerIntentBuilder barMode() {
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        return this;
    }

    public Intent build() {
        return null;
    }
}
