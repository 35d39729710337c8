package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.listeners.UserInputListener;

/**
 * A form view the user can change; it reports user input to a UserInputListener.
 */
public interface SCanBeChanged {
    /**
     * Replaces any earlier listener; SCaptureInputView accepts null and then reports to nobody.
     */
    void setUserInputListener(UserInputListener listener);
}
