package com.solrafen.snappii.config.controls;

/**
 * Stops the running geotracking session.
 */
public class StopTrackingButton extends SnappiiButton {

    /**
     * Carries only the base button settings and reads no JSON keys of its own.
     */
    public StopTrackingButton(SnappiiButton button) {
        super(button);
    }
}
