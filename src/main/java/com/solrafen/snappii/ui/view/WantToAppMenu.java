package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * A view that adds its own items to the app menu while its page is shown.
 */
public interface WantToAppMenu {
    List<CustomMenuItem> getCustomMenuItem();
}
