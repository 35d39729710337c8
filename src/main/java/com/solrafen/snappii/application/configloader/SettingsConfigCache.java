/*
 * Stores the config text under "config" and its version number under "version" in preferences. The
 * cache counts as empty whenever the text is missing, whatever the version entry holds.
 */
package com.solrafen.snappii.application.configloader;

import android.content.SharedPreferences;

/**
 * A config cache in preferences.
 */
public class SettingsConfigCache implements ConfigCache {
    private static final String CONFIG = "config";
    private static final String VERSION = "version";

    private final SharedPreferences preferences;

    public SettingsConfigCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public ConfigVersion getVersion() {
        // A version is reported only when config text is present. For example, a stored 5 gives
        // ConfigVersion(5) without the force flag, because only the number is kept.
        return isEmpty() || !preferences.contains(VERSION) ? null : new ConfigVersion(preferences.getLong(VERSION, -1L));
    }

    @Override
    public boolean isEmpty() {
        return preferences.getString(CONFIG, null) == null;
    }

    @Override
    public String restore() {
        return preferences.getString(CONFIG, null);
    }

    @Override
    public void store(String config, ConfigVersion version) {
        SharedPreferences.Editor editor = preferences.edit().putString(CONFIG, config);
        if (version != null) {
            editor.putLong(VERSION, version.getValue());
        } else {
            // Storing without a version removes the old one, so a stale version never labels new
            // text.
            editor.remove(VERSION);
        }
        editor.commit();
    }
}
