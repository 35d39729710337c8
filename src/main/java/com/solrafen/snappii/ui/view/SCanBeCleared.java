package com.solrafen.snappii.ui.view;

/**
 * A form view that can empty its value.
 */
public interface SCanBeCleared {
    /**
     * In SCaptureInputView, clearing counts as user input and tells both listeners.
     */
    void clear();
}
