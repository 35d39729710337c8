package com.solrafen.snappii.ui.applayouts;

import android.content.res.ColorStateList;

import com.solrafen.snappii.config.NavigationTheme;

/**
 * The colours of the bottom navigation and its "more" list, from the app's navigation theme:
 * items in the foreground colour, the selected one in the select colour, on the background colour.
 */
public class BottomDecorationLayoutProvider {
    private static final int[][] STATES = {
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_pressed},
            new int[]{}
    };

    private final NavigationTheme theme;

    public BottomDecorationLayoutProvider(NavigationTheme theme) {
        this.theme = theme;
    }

    public ColorStateList getItemTextColor() {
        return new ColorStateList(STATES, new int[]{
                theme.getSelectForegroundColor(), theme.getSelectForegroundColor(), theme.getForegroundColor()});
    }

    public ColorStateList getItemIconTintList() {
        return getItemTextColor();
    }

    public int getNavigationBackgroundColor() {
        return theme.getBackgroundColor();
    }

    public int getDividerColor() {
        return theme.getDividerColor();
    }
}
