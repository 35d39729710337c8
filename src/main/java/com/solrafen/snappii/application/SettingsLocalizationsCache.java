/*
 * Stores each localized string as its own String entry in the SharedPreferences file given by the
 * caller, so that whole file is the cache: isEmpty, restore and store each act on every entry in
 * it.
 */
package com.solrafen.snappii.application;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A localizations cache in preferences, one entry per string.
 */
public class SettingsLocalizationsCache implements LocalizationsCache {
    private final SharedPreferences preferences;

    public SettingsLocalizationsCache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean isEmpty() {
        // This counts entries of any type, so the file reads as empty only when it holds nothing
        // at all.
        return preferences.getAll().isEmpty();
    }

    @Override
    public Map<String, String> restore() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Entries of other types are skipped instead of failing the cast.
            if (entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return result;
    }

    @Override
    public void store(Map<String, String> localizations) {
        // Clearing first makes the new set replace the old one, so keys the server dropped do not
        // linger.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : localizations.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
