package com.solrafen.snappii.application;

/**
 * The app's localized UI strings, by key.
 */
public interface LocalizationProvider {
    /**
     * Loads the strings; runs on the loader thread, so it may ask the server.
     */
    void load();

    /**
     * The localized string of the key, or null when there is none.
     */
    String getString(String key);
}
