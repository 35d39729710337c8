package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list adapter over a list of items that can be narrowed to the items a subclass accepts for a
 * filter text (see {@link #isItemSatisfyFilter}). Positions and {@link #getItem} refer to the
 * filtered items; item ids are the positions of the items in the whole (non-filtered) list. A
 * blank filter shows every item. The filter is applied directly with {@link #filter} or, for
 * auto-complete fields, through {@link #getFilter()}.
 */
public abstract class FilteredItemsAdapterBase<T> extends BaseAdapter implements Filterable {

    protected final Context context;
    private final List<T> items;
    /** Positions in items of the items shown, in order. */
    private List<Integer> shownPositions = new ArrayList<>();
    private String filterText;
    private Filter filter;

    public FilteredItemsAdapterBase(Context context, List<T> items) {
        this.context = context;
        // The items are copied, so later changes to the caller's list do not show here.
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        // filterText is null at this point, so every item is shown without calling
        // isItemSatisfyFilter. A subclass whose fields are set after super() could not answer that
        // call yet.
        applyFilter();
    }

    public abstract boolean isItemSatisfyFilter(T item, String filter);

    /** Every item, whatever the filter. */
    public List<T> getNonFilteredItems() {
        // This is a read-only view, not a copy, so it reflects later add and remove calls.
        return Collections.unmodifiableList(items);
    }

    public T getNotFilteredItem(int notFilteredPosition) {
        return items.get(notFilteredPosition);
    }

    /** The position in the whole list of the item shown at this position. */
    public int getNotFilteredPosition(int position) {
        return shownPositions.get(position);
    }

    @Override
    public int getCount() {
        return shownPositions.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(shownPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are whole-list positions, so they stay the same when the filter changes.
        return shownPositions.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void add(int index, T item) {
        // The list changes under the adapter's lock, which performFiltering takes to copy the
        // items on the filter's worker thread.
        synchronized (this) {
            items.add(index, item);
        }
        // The filter is reapplied because inserting an item shifts the positions of the items
        // after it.
        applyFilter();
        notifyDataSetChanged();
    }

    public void add(T item) {
        add(items.size(), item);
    }

    public void remove(T item) {
        boolean removed;
        synchronized (this) {
            removed = items.remove(item);
        }
        if (removed) {
            applyFilter();
            notifyDataSetChanged();
        }
    }

    public String getFilterText() {
        return filterText;
    }

    /** Shows only the items that satisfy the text. */
    public void filter(String text) {
        filterText = text;
        applyFilter();
        notifyDataSetChanged();
    }

    /** Shows every item again. */
    public void clearFilter() {
        filter(null);
    }

    private void applyFilter() {
        shownPositions = positionsFor(items, filterText);
    }

    private List<Integer> positionsFor(List<T> source, String text) {
        List<Integer> positions = new ArrayList<>(source.size());
        // Null or blank text shows every item, without calling isItemSatisfyFilter.
        boolean all = text == null || text.trim().isEmpty();
        for (int i = 0; i < source.size(); i++) {
            if (all || isItemSatisfyFilter(source.get(i), text)) {
                positions.add(i);
            }
        }
        return positions;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // This runs on the Filter's worker thread. It filters a copy taken under the
                    // lock, so a concurrent add or remove cannot disturb the iteration.
                    List<T> snapshot;
                    synchronized (FilteredItemsAdapterBase.this) {
                        snapshot = new ArrayList<T>(items);
                    }
                    List<Integer> positions = positionsFor(snapshot, constraint == null ? null : constraint.toString());
                    FilterResults results = new FilterResults();
                    results.values = positions;
                    results.count = positions.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. The text is kept so that later add and remove calls
                    // reapply the same filter.
                    filterText = constraint == null ? null : constraint.toString();
                    List<Integer> positions = (List<Integer>) results.values;
                    // The list may have changed while filtering; positions past its end are recomputed.
                    if (positions == null || (!positions.isEmpty() && positions.get(positions.size() - 1) >= items.size())) {
                        applyFilter();
                    } else {
                        shownPositions = positions;
                    }
                    // An empty result invalidates the list instead of reporting a change.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
        return filter;
    }
}
