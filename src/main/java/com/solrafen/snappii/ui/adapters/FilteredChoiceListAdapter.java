package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a choice dialog: every option with a check mark (a check box for multiple choice, a
 * radio button for single choice), narrowed by a search text that matches labels case-insensitively.
 * Options are told apart by the keys their {@link ChooseItemTransformer} gives; the checked keys
 * survive filtering. Tapping a row toggles it; with single choice, checking one option unchecks
 * the others.
 */
public class FilteredChoiceListAdapter<T> extends FilteredItemsAdapterBase<T> {

    /**
     * Gives the label shown for an option and the key that identifies it.
     */
    public interface ChooseItemTransformer<T> {
        String getLabel(T item);

        String getKey(T item);

        List<String> getLabels(List<T> items);

        List<String> getKeys(List<T> items);
    }

    /**
     * Told when the user checks or unchecks an option (position in the whole, non-filtered list)
     * and when the checked options are replaced all at once.
     */
    public interface ChoicesListener<T> {
        void itemCheckedChanged(FilteredChoiceListAdapter<T> adapter, int position, boolean isChecked);

        void choicesListChanged(FilteredChoiceListAdapter<T> adapter);
    }

    private final boolean isMultiChoice;
    private final ChooseItemTransformer<T> transformer;
    /**
     * Checked state is kept by key rather than by position, so it survives filtering. Options
     * sharing a key are checked and unchecked together.
     */
    private final Set<String> checkedKeys = new LinkedHashSet<>();
    private ChoicesListener<T> choicesListener;

    public FilteredChoiceListAdapter(Context context, boolean isMultiChoice, Collection<T> items,
                                     ChoicesListener<T> choicesListener, ChooseItemTransformer<T> transformer) {
        super(context, items != null ? new ArrayList<T>(items) : new ArrayList<T>());
        this.isMultiChoice = isMultiChoice;
        this.choicesListener = choicesListener;
        this.transformer = transformer;
    }

    public void setChoicesListener(ChoicesListener<T> choicesListener) {
        this.choicesListener = choicesListener;
    }

    @Override
    public boolean isItemSatisfyFilter(T item, String filter) {
        String label = transformer.getLabel(item);
        // The filter is trimmed and both sides are lowercased, so " bo" matches "Boston". An
        // option with a null label never matches. A blank filter never reaches here because the
        // base shows every item.
        return label != null && label.toLowerCase().contains(filter.trim().toLowerCase());
    }

    public boolean isChecked(T item) {
        return checkedKeys.contains(transformer.getKey(item));
    }

    /**
     * Replaces the checked options by those with these keys (null or empty unchecks all).
     */
    public void setCheckedKeys(List<String> keys) {
        checkedKeys.clear();
        if (keys != null) {
            for (String key : keys) {
                if (key != null) {
                    checkedKeys.add(key);
                    // With single choice only the first non-null key is kept. For example, [null,
                    // "b", "c"] checks only "b".
                    if (!isMultiChoice) {
                        break;
                    }
                }
            }
        }
        // A replacement is reported once through choicesListChanged, with no per-option calls.
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.choicesListChanged(this);
        }
    }

    /**
     * The checked options, in list order, whatever the filter.
     */
    public List<T> getCheckedItems() {
        List<T> result = new ArrayList<>();
        for (T item : getNonFilteredItems()) {
            if (isChecked(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The id of an option is its position in the whole list.
     */
    public long getNotFilteredItemId(int notFilteredPosition) {
        return notFilteredPosition;
    }

    /**
     * Checks or unchecks the option at this position of the whole list and tells the listener.
     */
    public void setNonFilteredItemCheck(int notFilteredPosition, boolean checked) {
        T item = getNotFilteredItem(notFilteredPosition);
        String key = transformer.getKey(item);
        // Setting the state an option already has changes nothing and tells no one.
        if (checked == checkedKeys.contains(key)) {
            return;
        }
        if (checked && !isMultiChoice) {
            // The positions of the previously checked options are collected before the keys are
            // cleared, since afterwards nothing tells which options they were. Each is reported
            // unchecked before the new one is reported checked.
            List<Integer> unchecked = new ArrayList<>();
            List<T> all = getNonFilteredItems();
            for (int i = 0; i < all.size(); i++) {
                if (checkedKeys.contains(transformer.getKey(all.get(i)))) {
                    unchecked.add(i);
                }
            }
            checkedKeys.clear();
            for (Integer position : unchecked) {
                if (choicesListener != null) {
                    choicesListener.itemCheckedChanged(this, position, false);
                }
            }
        }
        if (checked) {
            checkedKeys.add(key);
        } else {
            checkedKeys.remove(key);
        }
        notifyDataSetChanged();
        if (choicesListener != null) {
            choicesListener.itemCheckedChanged(this, notFilteredPosition, checked);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row;
        CheckedTextView textView;
        // Only a row built below is reused. Any other recycled view is replaced.
        if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildAt(0) instanceof CheckedTextView) {
            row = (FrameLayout) convertView;
            textView = (CheckedTextView) row.getChildAt(0);
        } else {
            // The check mark lives inside a plain frame, so the dialog's ListView (in a choice
            // mode) does not overwrite it with its own check states.
            row = new FrameLayout(context);
            textView = (CheckedTextView) LayoutInflater.from(context).inflate(isMultiChoice
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice, row, false);
            row.addView(textView);
        }
        final T item = getItem(position);
        // The click handler keeps the whole-list position, which stays valid when the filter
        // changes the shown positions.
        final int notFilteredPosition = getNotFilteredPosition(position);
        String label = transformer.getLabel(item);
        textView.setText(label != null ? label : "");
        final boolean checked = isChecked(item);
        textView.setChecked(checked);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at click time rather than taken from when the row was bound,
                // so the tap toggles the current state.
                setNonFilteredItemCheck(notFilteredPosition, !isChecked(getNotFilteredItem(notFilteredPosition)));
            }
        });
        return row;
    }
}
