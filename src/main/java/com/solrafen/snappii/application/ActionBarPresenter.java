/*
 * Defines how an activity's action bar is styled and driven: theme, title, up navigation, the menu
 * to inflate and its setup for a tab, item clicks, and back navigation. ActionBarWrapper hides the
 * concrete action bar behind background, typeface, title, up-button and show calls.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.ui.view.FormManager;

public interface ActionBarPresenter {

    void applyStyle(Activity activity, AppTheme theme);
    void setTitle(Activity activity, String title);
    void setDisplayHomeAsUpEnabled(Activity activity, boolean value);
    void configureMenu(Activity activity, Menu menu, SnappiiAppModule snappiiAppModule, Config config, FormManager formManager, int tabIndex);
    int getMenu();
    boolean processMenuItemClick(Activity activity, MenuItem item);
    void applyNavigation(Activity activity, boolean isBackEnabled);

    interface ActionBarWrapper {
        void setBackground(Drawable background);
        void setTypeface(Typeface typefaceForStyle);
        void setDisplayHomeAsUpEnabled(boolean value);
        void show();
        void setTitle(String title);
    }
}
