package com.solrafen.snappii.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Holder of one cell of an advanced list or gallery. It shows the record of a cell form value,
 * runs the cell's formulas and reports taps to its {@link Listener}.
 */
public abstract class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {

    /**
     * Told about taps on a cell.
     */
    public interface Listener {
        void onClick(CellViewHolder holder);

        void onCheckChanged(CellViewHolder holder, boolean isChecked);

        void onEditClick(CellViewHolder holder);

        void onDeleteClick(CellViewHolder holder);

        void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view);
    }

    /**
     * Cells take their background from this provider, by position.
     */
    protected final CellViewBackgroundProvider backgroundProvider;
    protected ControlValueFormulasManager formulasManager;
    /**
     * This is null until setListener is called, so callers check it first.
     */
    protected Listener listener;

    public CellViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(itemView);
        this.backgroundProvider = backgroundProvider;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the record of formValue (its datasource item) at the adapter position.
     */
    public abstract void setValues(SFormValue formValue, int position);

    /**
     * Runs the cell's default value and value formulas on the values set last.
     */
    public abstract void performCalculations();

    /**
     * Called on every bind after setValues and performCalculations. editPermissions decides, per
     * item, whether edit and delete apply.
     */
    public abstract void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions);
}
