package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * Takes the app menu items that the views of the page on screen add.
 */
public interface AppMenuProvider {
    void clearAllCustomMenuItems();

    void addCustomMenuItems(List<CustomMenuItem> items);
}
