package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * Told when items of a list were removed or changed after layout.
 */
public interface InvalidateItemsListener {
    void notifyInvalidated();
}
