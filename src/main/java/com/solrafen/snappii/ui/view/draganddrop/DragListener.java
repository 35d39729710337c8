package com.solrafen.snappii.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

/**
 * Told while a row of a {@link DragNDropListView} is dragged.
 */
public interface DragListener {
    void onStartDrag(View itemView);

    /**
     * x and y are in the list's own coordinates, sent once per move event.
     */
    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
