package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the holder of a list cell around an inflated item view.
 */
public interface CellViewHolderFactory {
    /**
     * itemView is already inflated from the adapter's layout and is not attached to parent.
     */
    CellViewHolder create(ViewGroup parent, View itemView);
}
