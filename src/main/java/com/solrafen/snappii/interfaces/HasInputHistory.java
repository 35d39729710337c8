package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

/**
 * An input view that can offer and keep the values the user entered before.
 */
public interface HasInputHistory {

    void setHistoryEnabled(boolean historyEnabled);

    boolean isHistoryEnabled();

    /**
     * The adapter shows the history items as suggestions while typing.
     */
    void setHistoryAdapter(FilteredItemsAdapterBase adapter);

    List<String> getHistoryItems();

    void addHistoryItem(String item);

    /**
     * The position refers to the list that getHistoryItems returns.
     */
    void removeHistoryItem(int itemPosition);

    String getCurrentValue();

}
