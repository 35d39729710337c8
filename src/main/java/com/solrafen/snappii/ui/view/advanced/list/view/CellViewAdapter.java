/*
 * Holds the loaded datasource items of a list and binds each one to a cell holder. The holder gets
 * a fresh cell form value wrapping the item, its formulas are run, and then the current overlay
 * state, the item's checked flag and the edit permissions are applied. Checked items are kept as a
 * set of keys, either primary keys or identity keys, apart from the item list. Every change to the
 * items, the state or the checks notifies the RecyclerView so that the cells are bound again.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter of the cells of an advanced list: one datasource item per cell, shown by holders from a
 * {@link CellViewHolderFactory}, with the overlay state, the checked items and the edit
 * permissions applied to every cell.
 */
public class CellViewAdapter extends RecyclerView.Adapter<CellViewHolder> {

    /**
     * Which items the user may edit or delete.
     */
    public interface EditPermissions {
        boolean isAllowItemEdit(DatasourceItem item);

        boolean isAllowItemDelete(DatasourceItem item);
    }

    private final List<DatasourceItem> items = new ArrayList<>();
    /**
     * Keys rather than items are stored, so a reloaded item with the same primary key stays
     * checked. setItems and addItems never clear this set.
     */
    private final Set<String> checkedKeys = new LinkedHashSet<>();
    private final CellViewHolderFactory holderFactory;
    private final int itemLayoutId;
    private final String cellFormControlId;
    private final EditPermissions editPermissions;
    private CellViewHolder.Listener holderListener;
    private CellViewState state = CellViewState.NONE;

    public CellViewAdapter(CellViewHolderFactory holderFactory, int itemLayoutId, String cellFormControlId, EditPermissions editPermissions) {
        this.holderFactory = holderFactory;
        this.itemLayoutId = itemLayoutId;
        this.cellFormControlId = cellFormControlId;
        this.editPermissions = editPermissions;
    }

    public void setHolderListener(CellViewHolder.Listener holderListener) {
        this.holderListener = holderListener;
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        CellViewHolder holder = holderFactory.create(parent, itemView);
        // Every holder is given the listener that is current when the holder is created, so a
        // listener set later reaches only holders made after that.
        holder.setListener(holderListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        DatasourceItem item = items.get(position);
        // Every bind makes a new cell value for the item. A recycled holder therefore keeps no
        // values from its earlier item.
        SFormValue cellValue = new SFormValue(cellFormControlId);
        cellValue.setDatasourceItem(item);
        holder.setValues(cellValue, position);
        // Formulas run after setValues, because they work on the values set last; the state is
        // applied after both.
        holder.performCalculations();
        holder.setState(state, isChecked(item), editPermissions);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(Collection<DatasourceItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void addItems(Collection<DatasourceItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // Only the appended range is announced. The cells already shown are not bound again, so
        // their scroll position is kept.
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(DatasourceItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // Removal is by list index, so the cell bound to this position is announced as removed
            // rather than the whole list being rebound.
            items.remove(position);
            checkedKeys.remove(keyOf(item));
            notifyItemRemoved(position);
        }
    }

    public CellViewState getState() {
        return state;
    }

    public void setState(CellViewState state) {
        this.state = state == null ? CellViewState.NONE : state;
        notifyDataSetChanged();
    }

    public boolean isChecked(DatasourceItem item) {
        return checkedKeys.contains(keyOf(item));
    }

    /**
     * With single selection a checked item unchecks all others.
     */
    public void setChecked(DatasourceItem item, boolean checked, boolean single) {
        // The set is cleared only when an item is checked. Unchecking in single mode removes just
        // that item's key.
        if (checked && single) {
            checkedKeys.clear();
        }
        if (checked) {
            checkedKeys.add(keyOf(item));
        } else {
            checkedKeys.remove(keyOf(item));
        }
        notifyDataSetChanged();
    }

    public void setAllChecked(boolean checked) {
        // Checking all puts in only the items loaded so far; records loaded later are not checked
        // by this call.
        checkedKeys.clear();
        if (checked) {
            for (DatasourceItem item : items) {
                checkedKeys.add(keyOf(item));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The checked items among those loaded, in list order.
     */
    public List<DatasourceItem> getCheckedItems() {
        List<DatasourceItem> result = new ArrayList<>();
        for (DatasourceItem item : items) {
            if (isChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Items are told apart by primary key; items without one by identity.
     */
    static String keyOf(DatasourceItem item) {
        String key = item.getPrimaryKey();
        // For example, an item with primary key "17" gets the key "17". An item with no primary
        // key gets "@" followed by its identity hash, so two such items are never taken for one
        // another.
        return key != null ? key : "@" + System.identityHashCode(item);
    }
}
