package com.solrafen.snappii.ui.view;

/**
 * A view that may handle the back button itself.
 */
public interface BackButtonListener {
    /**
     * @return true when the view handled the back press
     */
    boolean onBackButtonPressed();
}
