package com.solrafen.snappii.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One object kept as JSON under a name in versioned preferences.
 */
public class ObjectProperty<T> {
    private static final String TAG = ObjectProperty.class.getName();

    private final VersionedPrefs prefs;
    private final Gson gson;
    private final String name;
    private final Class<T> type;

    public ObjectProperty(final VersionedPrefs prefs, final Gson gson, final String name, final Class<T> type) {
        this.prefs = prefs;
        this.gson = PropertyGson.adapt(gson);
        this.name = name;
        this.type = type;
    }

    /** The stored object, or null when none is stored (or it can't be read any more). */
    public T get() {
        // Null both when nothing is stored and when another implementation version wrote the
        // value.
        final String json = prefs.readValue(name);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (final JsonParseException | IllegalStateException e) {
            Log.w(TAG, "Can't read property " + name, e);
            return null;
        }
    }

    /** Stores the object; null removes it. */
    public void set(final T value) {
        // Null removes the key and its version instead of storing JSON "null".
        prefs.writeValue(name, value == null ? null : gson.toJson(value, type));
    }
}
