package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.InputHistoryItemAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts entered before in each input that saves its history, newest first, kept on the
 * device (at most {@link #MAX_ITEMS} per input). An input offers them in its drop-down, where
 * each can be deleted.
 */
public final class InputHistoryManager {
    static final String PREFERENCES = "input_history";
    static final int MAX_ITEMS = 20;

    private InputHistoryManager() {
    }

    /**
     * Gives the input an adapter over its saved texts; deleting an item there deletes it for good.
     */
    public static void setInputHistory(final String controlId, final HasInputHistory input) {
        // The view's own context is used when the input is a view, otherwise the application.
        Context context = input instanceof View ? ((View) input).getContext() : SnappiiApplication.getInstance();
        InputHistoryItemAdapter adapter = new InputHistoryItemAdapter(context, load(controlId));
        adapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
            @Override
            public void itemRemoved(InputHistoryItemAdapter adapter, int index) {
                // The item is read before the input removes it, because after the removal the
                // index points at the next item. The input is told about the removal even when the
                // index is out of range.
                if (index >= 0 && index < adapter.getCount()) {
                    removeFromHistory(controlId, adapter.getItem(index));
                }
                input.removeHistoryItem(index);
            }
        });
        input.setHistoryAdapter(adapter);
    }

    /**
     * Puts the text first in the input's history (moving it up when it is there already).
     */
    public static void addToHistory(String controlId, String value) {
        // Blank values are not stored. Other values are stored untrimmed.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        List<String> items = load(controlId);
        // Removing first turns a repeat into a move to the front, not a duplicate. The comparison
        // is exact and case-sensitive.
        items.remove(value);
        items.add(0, value);
        // Keeps the newest MAX_ITEMS. Adding a 21st text drops the oldest.
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        save(controlId, items);
    }

    static void removeFromHistory(String controlId, String value) {
        List<String> items = load(controlId);
        if (items.remove(value)) {
            save(controlId, items);
        }
    }

    static List<String> load(String controlId) {
        List<String> items = new ArrayList<>();
        String json = preferences().getString(controlId, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getString(i));
                }
            } catch (JSONException e) {
                // Unreadable stored history is deleted for that input.
                preferences().edit().remove(controlId).apply();
            }
        }
        return items;
    }

    private static void save(String controlId, List<String> items) {
        // Each input's history is a JSON array string stored under its control id.
        preferences().edit().putString(controlId, new JSONArray(items).toString()).apply();
    }

    private static SharedPreferences preferences() {
        return SnappiiApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
