package com.solrafen.snappii.interfaces;

/**
 * A view that can reload what it shows.
 */
public interface Refreshable {

    /**
     * Asks the view to reload what it shows, for example after its data changed.
     */
    void refresh();

}
