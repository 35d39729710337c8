package com.solrafen.snappii.config.controls;

/**
 * Lists the reviews of the business shown by the form.
 */
public class ReviewListControl extends SnappiiButton {

    public ReviewListControl(SnappiiButton button) {
        super(button);
    }
}
