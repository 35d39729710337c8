package com.solrafen.snappii.interfaces;

/**
 * A view that follows its activity's pause and resume.
 */
public interface ActivityLifecycleListener {

    /**
     * Mirrors the activity's pause. It is paired with onResume below.
     */
    void onPause();

    void onResume();

}
