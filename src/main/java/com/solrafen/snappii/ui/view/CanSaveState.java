package com.solrafen.snappii.ui.view;

/**
 * A view that keeps its state (page, scroll, user input) in a StateBundle.
 */
public interface CanSaveState {
    void saveState(StateBundle stateBundle);

    /**
     * Gets the bundle that saveState filled, to put the view back as it was.
     */
    void restoreState(StateBundle stateBundle);
}
