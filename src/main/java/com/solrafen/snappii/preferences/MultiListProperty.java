package com.solrafen.snappii.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Many lists in versioned preferences, each kept as JSON under its own key (e.g. the input history
 * of each control).
 */
public class MultiListProperty<T> {
    private static final String TAG = MultiListProperty.class.getName();
    /**
     * Keeps these keys apart from other properties in the same preferences: key "name" is stored
     * as "multiList_name".
     */
    private static final String PREFIX = "multiList_";

    private final VersionedPrefs prefs;
    private final Gson gson;
    private final Class<T> itemType;
    private final Type listType;

    public MultiListProperty(final VersionedPrefs prefs, final Gson gson, final Class<T> itemType, final Type listType) {
        this.prefs = prefs;
        this.gson = PropertyGson.adapt(gson);
        this.itemType = itemType;
        this.listType = listType;
    }

    /** The list stored under the key; an empty list when there is none. */
    public List<T> get(final String key) {
        final String json = prefs.readValue(PREFIX + key);
        if (json != null) {
            try {
                // Stored JSON "null", unreadable JSON and a list written by another version all
                // give an empty list.
                final List<T> list = gson.fromJson(json, listType);
                if (list != null) {
                    return list;
                }
            } catch (final JsonParseException | IllegalStateException e) {
                Log.w(TAG, "Can't read list " + key + " of " + itemType.getSimpleName(), e);
            }
        }
        return new ArrayList<>();
    }

    /** Stores the list under the key; null removes it. */
    public void put(final String key, final List<T> list) {
        if (list == null) {
            // Removes both the value and its version entry, so get() then returns an empty list.
            prefs.writeValue(PREFIX + key, null);
        } else {
            prefs.writeValue(PREFIX + key, gson.toJson(list, listType));
        }
    }
}
