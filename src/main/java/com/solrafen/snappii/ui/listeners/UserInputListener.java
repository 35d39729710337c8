package com.solrafen.snappii.ui.listeners;

/**
 * Told when the user types or otherwise changes an input.
 */
public interface UserInputListener {
    /**
     * Carries no detail about which input changed or what its new value is.
     */
    void onUserInput();
}
