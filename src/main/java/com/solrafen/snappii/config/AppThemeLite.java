/*
 * Holds the base background, foreground and nav bar colors; background starts white and the others
 * stay 0 until a subclass such as AppTheme assigns them.
 */
package com.solrafen.snappii.config;

import android.graphics.Color;

public class AppThemeLite {

    protected int backgroundColor = Color.WHITE;

    protected int foregroundColor;

    protected int navBarColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getNavBarColor() {
        return navBarColor;
    }
}
