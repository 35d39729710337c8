package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

/**
 * An app menu item that a view adds while it is shown: its title, icon and what it does.
 */
public class CustomMenuItem {
    /**
     * The view that adds the item fills these in; none of them is checked here.
     */
    public String title;
    public Drawable icon;
    public Runnable action;
}
