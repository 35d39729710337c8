/*
 * Builds the color theme for navigation from a parsed config object. If the config has no
 * "navigationTheme" entry, a fixed default theme is used. Otherwise the nested object goes to Gson
 * with a custom type adapter factory, so how each JSON color becomes an int field is up to that
 * factory. Each color is held as an Android packed ARGB int with a plain getter and setter.
 */
package com.solrafen.snappii.config;

import android.graphics.Color;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.typeadapters.NavigationThemeTypeAdapterFactory;

public class NavigationTheme {
    /**
     * Colors are packed ARGB ints; any color never set stays 0, which is fully transparent black.
     */
    private int backgroundColor;
    private int foregroundColor;
    private int selectBackgroundColor;
    private int selectForegroundColor;
    private int dividerColor;
    private int headerColor;


    public static NavigationTheme fromJson(JsonObject jsonConfig) {
        NavigationTheme theme;
        // A missing key skips Gson entirely; a key that is present but not an object makes
        // getAsJsonObject throw.
        if (!jsonConfig.has("navigationTheme")) {
            theme = makeDefaultNavigationTheme();
        } else {
            JsonObject navigationThemeJson = jsonConfig.get("navigationTheme").getAsJsonObject();
            // A new Gson instance with the factory registered is built on every call, so nothing
            // is shared between parses.
            theme = new GsonBuilder()
                    .registerTypeAdapterFactory(new NavigationThemeTypeAdapterFactory())
                    .create().fromJson(navigationThemeJson, NavigationTheme.class);
        }
        return theme;
    }


    /**
     * Builds the theme used when the config has no navigation entry: black background, divider and
     * header, gray foreground, and white for both selected background and selected foreground.
     */
    private static NavigationTheme makeDefaultNavigationTheme() {
        NavigationTheme theme = new NavigationTheme();

        theme.setBackgroundColor(Color.BLACK);
        theme.setForegroundColor(Color.GRAY);
        theme.setSelectBackgroundColor(Color.WHITE);
        theme.setSelectForegroundColor(Color.WHITE);
        theme.setDividerColor(Color.BLACK);
        theme.setHeaderColor(Color.BLACK);

        return theme;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    @SuppressWarnings({"UnusedDeclaration" })
    public int getSelectBackgroundColor() {
        return selectBackgroundColor;
    }

    public int getSelectForegroundColor() {
        return selectForegroundColor;
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration" })
    public int getDividerColor() {
        return dividerColor;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setSelectBackgroundColor(int selectBackgroundColor) {
        this.selectBackgroundColor = selectBackgroundColor;
    }

    public void setSelectForegroundColor(int selectForegroundColor) {
        this.selectForegroundColor = selectForegroundColor;
    }


    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }
}
