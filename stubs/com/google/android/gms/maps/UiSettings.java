/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API, part of Play
 * services): the gesture and control flags of the stand-in map.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotateGesturesEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    /**
     * The flags are only stored and never read, so unlike on the real map nothing changes.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
