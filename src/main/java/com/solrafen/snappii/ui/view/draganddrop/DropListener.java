package com.solrafen.snappii.ui.view.draganddrop;

/**
 * Told when a dragged row of a {@link DragNDropListView} is dropped.
 */
public interface DropListener {
    /**
     * @param from adapter position the row was dragged from
     * @param to   adapter position it was dropped at
     */
    void onDrop(int from, int to);
}
