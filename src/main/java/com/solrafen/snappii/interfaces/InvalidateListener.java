package com.solrafen.snappii.interfaces;

/**
 * Told that the data it shows has changed, e.g. after a nested form was submitted.
 */
public interface InvalidateListener {

    /**
     * sender is the object whose change triggered the call.
     */
    void invalidated(Object sender);

}
