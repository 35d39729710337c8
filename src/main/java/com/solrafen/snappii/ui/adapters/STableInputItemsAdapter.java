package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.MultilineEntry.ActionView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table input: each row shows the filled values of the table's inputs. Tapping an
 * enabled row opens the table's row form on a copy of the row (ENTER_TABLE_EDIT_FORM, with the
 * table id and row position as start extras, so FormView replaces the row with the result); a long
 * press offers to remove the row.
 */
public class STableInputItemsAdapter extends BaseAdapter {

    private static final String SEPARATOR = " | ";

    private final Context context;
    private final STableInputView tableView;
    private SViewListener sViewListener;
    private List<SFormValue> rows = new ArrayList<>();
    private boolean viewsAreEnabled = true;

    public STableInputItemsAdapter(Context context, STableInputView tableView, SViewListener sViewListener) {
        this.context = context;
        this.tableView = tableView;
        this.sViewListener = sViewListener;
    }

    public void setValues(List<SFormValue> rows) {
        this.rows = rows != null ? rows : new ArrayList<SFormValue>();
        notifyDataSetChanged();
    }

    public void setViewsAreEnabled(boolean enabled) {
        this.viewsAreEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * The listener of the table view; the view tells it about row changes (see removeRow).
     */
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    private AbstractTableInput getTableInput() {
        Control control = SnappiiApplication.getConfig().getControlById(tableView.getControlId());
        return control instanceof AbstractTableInput ? (AbstractTableInput) control : null;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public SFormValue getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The text of a row: the non-empty values of the table's inputs, in control order.
     */
    static String getRowText(AbstractTableInput tableInput, SFormValue row) {
        List<String> parts = new ArrayList<>();
        if (tableInput != null && tableInput.getControls() != null) {
            for (Control control : tableInput.getControls()) {
                if (!(control instanceof FormInput)) {
                    continue;
                }
                SValue value = row.getValueByControlId(control.getControlId());
                if (value != null && !value.isEmpty() && !TextUtils.isEmpty(value.toString())) {
                    // a date shows in its local form, as its input shows it
                    parts.add(value instanceof SCalendarValue ? value.getTextValue() : value.toString());
                }
            }
        } else {
            for (SValue value : row.getValues()) {
                if (value != null && !value.isEmpty() && !TextUtils.isEmpty(value.toString())) {
                    parts.add(value.toString());
                }
            }
        }
        return TextUtils.join(SEPARATOR, parts);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView rowView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        AbstractTableInput tableInput = getTableInput();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        rowView.setPadding(padding, padding, padding, padding);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        int height = tableInput instanceof TableInput && ((TableInput) tableInput).getCellHeight() > 0
                ? ((TableInput) tableInput).getCellHeight() : AbsListView.LayoutParams.WRAP_CONTENT;
        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        if (height > 0) {
            rowView.setHeight(height); // the table measures its rows at the cell height
        }
        rowView.setText(getRowText(tableInput, rows.get(position)));
        rowView.setEnabled(viewsAreEnabled);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewsAreEnabled) {
                    openRowForm(position);
                }
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (viewsAreEnabled) {
                    showRemoveAction(position);
                }
                return true;
            }
        });
        return rowView;
    }

    private void openRowForm(int position) {
        String tableId = tableView.getControlId();
        SFormValue rowValue = rows.get(position).clone(tableId);
        Bundle extras = new Bundle();
        extras.putString(FormManager.EXTRA_TABLE_ID, tableId);
        extras.putInt(FormManager.EXTRA_POSITION, position);
        extras.putInt(FormManager.EXTRA_FORM_VIEW_TYPE, 1);
        SFormValue current = SnappiiApplication.getFormManager().getCurrentValue();
        if (current != null) {
            extras.putString(FormManager.EXTRA_PARENT_CONTROL_ID, current.getControlId());
        }
        SnappiiApplication.getFormManager().pushForm(rowValue, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, extras);
    }

    private void showRemoveAction(final int position) {
        ActionView actionView = new ActionView(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(actionView).create();
        actionView.setCallback(new ActionView.Callback() {
            @Override
            public void onRemove() {
                dialog.dismiss();
                removeRow(position);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes the row from the table's value; the view shows the rest and tells its listener.
     */
    void removeRow(int position) {
        STableInputValue value = tableView.getValue();
        if (value == null || position < 0 || position >= value.getTableRows().size()) {
            return;
        }
        value.getTableRows().remove(position);
        value.setEmpty(value.getTableRows().isEmpty());
        if (tableView.getUserInputListener() != null) {
            tableView.getUserInputListener().onUserInput();
        }
        // setValue refreshes the rows and the list height and tells the view's listener, which is
        // the one this adapter was given.
        tableView.setValue(value);
    }
}
