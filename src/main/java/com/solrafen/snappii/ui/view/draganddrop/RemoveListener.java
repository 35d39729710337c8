package com.solrafen.snappii.ui.view.draganddrop;

/**
 * Listener for rows removed from a {@link DragNDropListView}. The list offers no removal
 * gesture, so it declares no callback; it is kept for the view's listener setters.
 */
public interface RemoveListener {
}
