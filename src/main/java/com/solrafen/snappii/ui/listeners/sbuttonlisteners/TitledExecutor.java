package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * An action offered under a title, e.g. as an entry of an input's action menu.
 */
public interface TitledExecutor extends Executor {
    /**
     * The text the action is offered under, e.g. its menu entry.
     */
    String getTitle();
}
