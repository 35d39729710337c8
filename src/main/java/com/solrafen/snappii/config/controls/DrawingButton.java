package com.solrafen.snappii.config.controls;

/**
 * Opens a free drawing pad over the whole form.
 */
public class DrawingButton extends SnappiiButton {

    /**
     * Takes no JSON. Everything it needs comes from the base button passed in.
     */
    public DrawingButton(SnappiiButton button) {
        super(button);
    }
}
