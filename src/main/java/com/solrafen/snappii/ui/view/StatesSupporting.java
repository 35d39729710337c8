package com.solrafen.snappii.ui.view;

/**
 * A button with two states: POSITIVE offers the action (e.g. add to favourites), NEGATIVE its
 * undoing (remove from favourites).
 */
public interface StatesSupporting {

    enum ButtonState {
        POSITIVE, NEGATIVE
    }

    /**
     * The state decides which of the two actions the button offers.
     */
    void setButtonState(ButtonState state);

    ButtonState getButtonState();
}
