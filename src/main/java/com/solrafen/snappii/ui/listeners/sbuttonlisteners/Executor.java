package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * The action a button or clickable control runs when tapped.
 */
public interface Executor {
    /**
     * The factory hands out a no-op Executor rather than null, so callers can always run it.
     */
    void execute();
}
