package com.solrafen.snappii.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list kept as JSON under a name in versioned preferences. Items are told apart by their JSON
 * form, so items without equals() (such as Address) can be deleted.
 */
public class ListProperty<T> {
    private static final String TAG = ListProperty.class.getName();

    private final VersionedPrefs prefs;
    private final Gson gson;
    private final String name;
    private final Class<T> itemType;
    private final Type listType;

    public ListProperty(final VersionedPrefs prefs, final Gson gson, final String name, final Class<T> itemType, final Type listType) {
        this.prefs = prefs;
        // The Locale adapter is added here, so stored items that hold a Locale can be written and
        // read back.
        this.gson = PropertyGson.adapt(gson);
        this.name = name;
        this.itemType = itemType;
        this.listType = listType;
    }

    /** All stored items in order; an empty list when none are stored. */
    public synchronized List<T> all() {
        final String json = prefs.readValue(name);
        if (json != null) {
            try {
                // Gson gives null for stored JSON "null". That case, unreadable JSON and a value
                // of another version all end in a new empty list.
                final List<T> list = gson.fromJson(json, listType);
                if (list != null) {
                    return list;
                }
            } catch (final JsonParseException | IllegalStateException e) {
                Log.w(TAG, "Can't read property " + name, e);
            }
        }
        return new ArrayList<>();
    }

    /** Replaces the stored list; null stores an empty one. */
    public synchronized void save(final List<T> items) {
        // Null is stored as "[]", not removed, so all() afterwards returns an empty list either
        // way.
        final List<T> list = items != null ? items : new ArrayList<T>();
        prefs.writeValue(name, gson.toJson(list, listType));
    }

    /** Appends the item. */
    public synchronized void add(final T item) {
        // This is a read-modify-write. Synchronized only keeps two calls on this instance from
        // losing an item; another ListProperty with the same name is not covered.
        final List<T> list = all();
        list.add(item);
        save(list);
    }

    /** Removes every stored item whose JSON form equals the item's. */
    public synchronized void delete(final T item) {
        // Items are matched by their JSON form, since they may lack equals(). Every equal copy is
        // removed, not only the first.
        final String itemJson = gson.toJson(item, itemType);
        final List<T> list = all();
        final Iterator<T> it = list.iterator();
        boolean removed = false;
        while (it.hasNext()) {
            if (itemJson.equals(gson.toJson(it.next(), itemType))) {
                it.remove();
                removed = true;
            }
        }
        // Nothing is written when no item matched.
        if (removed) {
            save(list);
        }
    }
}
