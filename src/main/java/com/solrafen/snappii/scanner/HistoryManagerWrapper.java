/*
 * Keeps nothing from its activity: hasHistoryItems returns false, buildHistoryItems returns null,
 * and deleting items or adding details changes nothing.
 */
package com.solrafen.snappii.scanner;

import android.app.Activity;

import java.util.List;

/**
 * Simple wrapper for ZXing HistoryManager
 *
 */
public class HistoryManagerWrapper {
    public HistoryManagerWrapper(Activity activity) {

    }

    public boolean hasHistoryItems() {
        return false;
    }

    public List<HistoryItemWrapper> buildHistoryItems() {
        return null;
    }

    public void deleteHistoryItem(int position) {

    }

    public void addHistoryItemDetails(String itemID, String itemDetails) {

    }
}
