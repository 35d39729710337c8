package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

import com.solrafen.snappii.database.DatasourceItem;

/**
 * Gives the background of a list cell, e.g. alternating row colours.
 */
public interface CellViewBackgroundProvider {
    /**
     * position is the adapter position, so neighbouring rows can differ.
     */
    Drawable getBackground(int position, DatasourceItem item);
}
