package com.solrafen.snappii.interfaces;

import java.io.Serializable;

/**
 * Something whose state is kept across activity recreation as one serializable object.
 */
public interface HasSerializableState {

    Serializable getState();

    /**
     * Takes an object that getState returned, restoring the state after recreation.
     */
    void loadState(Serializable state);

}
