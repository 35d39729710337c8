package com.solrafen.snappii.interfaces;

/**
 * A view told when the screen holding it is destroyed.
 */
public interface ViewLifecycleListener {

    /**
     * Called once the holding screen is destroyed, so the view can let go of what it holds.
     */
    void onDestroyView();

}
