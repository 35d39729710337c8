/*
 * Shows saved input-history strings in a filterable list, one row per string, each with its own
 * delete button. getView inflates or reuses a row and fills in its text. It then wires the delete
 * button to report the row's index to the onRemoveItemListener, which is left to remove the entry.
 * The filter test is a case-insensitive substring match.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;

import java.util.List;

public class InputHistoryItemAdapter extends FilteredItemsAdapterBase<String> {

    private LayoutInflater inflater;
    private onRemoveItemListener onRemoveItemListener;
    private int layoutResource;
    private int textViewFieldId = 0;

    public InputHistoryItemAdapter(Context context, List<String> strings) {
        super(context, strings);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = R.layout.history_item_layout;
        textViewFieldId = R.id.hist_item_text;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = createViewFromResource(position, convertView, parent);
        ImageButton removeButton = view.findViewById(R.id.delete_history_item);
        // A fresh click listener is attached on every call, so a recycled row reports its current
        // position, not the one it was first built for.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no registered listener, tapping delete does nothing.
                if (onRemoveItemListener != null) {
                    onRemoveItemListener.itemRemoved(InputHistoryItemAdapter.this, position);
                }
            }
        });

        return view;
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(layoutResource, parent, false);
        } else {
            view = convertView;
        }

        // A text field that is not a TextView surfaces as an IllegalStateException carrying the
        // ClassCastException, rather than the bare cast error.
        try {
            if (textViewFieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(textViewFieldId);
            }
        } catch (ClassCastException e) {
            String logTag = "InputHistoryItemAdapter";
            Log.e(logTag, "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    logTag + " requires the resource ID to be a TextView", e);
        }

        text.setText(getItem(position).toString());

        return view;
    }

    @Override
    public boolean isItemSatisfyFilter(String item, String filter) {
        // For example, item "Ribavirin" passes filter "VIR", and an empty filter passes every
        // item.
        return item.toLowerCase().contains(filter.toLowerCase());
    }

    public void setOnRemoveItemListener(onRemoveItemListener onRemoveItemListener) {
        this.onRemoveItemListener = onRemoveItemListener;
    }

    public interface onRemoveItemListener {
        public void itemRemoved(InputHistoryItemAdapter adapter, int index);
    }
}
