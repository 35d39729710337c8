/*
 * Recalculates formula-driven values for each row of a multiline entry and writes the results into
 * that row's SValues. The constructor picks one implementation for the life of the instance. When
 * cell controls are given, cell formulas are recalculated as well as the form's default-value and
 * field formulas. The same formula managers serve every row. Each recalculate call detaches the
 * previous listeners, binds the managers to the given row with new listeners, and then runs
 * recalculateAll. The steps run in a fixed order: default values, then field values, then cell
 * values. Data-source formulas run through a RefreshTaskSync with caching turned off.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.util.Log;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultilineEntryFormulasManager {
    private static final String TAG = MultilineEntryFormulasManager.class.getSimpleName();
    /**
     * Set once in the constructor and never swapped, so rows are always handled by the same
     * strategy.
     */
    final Implementation implementation;


    public MultilineEntryFormulasManager(List<Control> cellControls, List<Control> formControls) {
        // A null or empty list of cell controls selects DefaultImplementation, which skips cell
        // formulas.
        if (cellControls != null && !cellControls.isEmpty()) {
            implementation = new CustomImplementation(cellControls, formControls);
        } else {
            implementation = new DefaultImplementation(formControls);
        }
    }

    /**
     * Rows are processed one after another through the same shared managers, so each row rebinds
     * them in turn. The list itself must not be null, because the for-each loop dereferences it.
     */
    public void recalculateAll(List<STableInputValue.TableRow> tableRows) {
        for (STableInputValue.TableRow tableRow : tableRows) {
            SFormValue formValue = tableRow.getRow();
            recalculate(formValue);
        }
    }


    public void recalculate(SFormValue formValue) {
        getImplementation().recalculate(formValue);
    }

    private Implementation getImplementation() {
        return implementation;
    }

    interface Implementation {

        void recalculate(SFormValue formValue);
    }

    /**
     * Holds two managers built once over the form controls with no row attached; every recalculate
     * call attaches the managers to a row.
     */
    private static class DefaultImplementation implements Implementation {
        final DefaultValueFormulasManager defaultValueFormulasManager;
        final TableControlFormulasManager detailFormulasManager;

        public DefaultImplementation(List<Control> formControls) {
            defaultValueFormulasManager = new DefaultValueFormulasManager(formControls, null);
            detailFormulasManager = new TableControlFormulasManager(formControls, null);
            defaultValueFormulasManager.setNotRecalculateParent(true);
            detailFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // Step order: detach the old row, fill default values, then recalculate field formulas
            // for the same row.
            clear();
            detailViewDefaultRecycled(formValue);
            detailViewRecycled(formValue);
        }

        /**
         * Private, so CustomImplementation's own private clear does not override it; this method
         * still runs when super.recalculate is called from the subclass.
         */
        private void clear() {
            Log.d(TAG, "Clear formulas manager");
            // Disable old formulas manager
            defaultValueFormulasManager.setEnabled(false);
            // Each listener holds the row it was created for, so clearing it here stops results
            // from reaching the previous row through that listener.
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(null);

            detailFormulasManager.setEnabled(false);
            detailFormulasManager.setValueRecalculatedListener(null);
        }

        private void detailViewDefaultRecycled(SFormValue formValue) {
            // Default values
            defaultValueFormulasManager.setEnabled(true);

            // A new listener is created for each call so that default results land in this row.
            DetailControlsDefaultRecalculateListener recalculateListener =
                    new DetailControlsDefaultRecalculateListener(formValue);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(recalculateListener);
            // The row is bound before recalculateAll so that the formulas read this row's values.
            defaultValueFormulasManager.setFormValue(formValue);

            defaultValueFormulasManager.recalculateAll();
        }

        private void detailViewRecycled(SFormValue formValue) {
            // Fields values
            detailFormulasManager.setEnabled(true);

            DetailControlsRecalculateListener listener =
                    new DetailControlsRecalculateListener(formValue, detailFormulasManager);
            detailFormulasManager.setValueRecalculatedListener(listener);

            detailFormulasManager.setFormValue(formValue);
            detailFormulasManager.recalculateAll();
        }
    }

    private static class CustomImplementation extends DefaultImplementation {

        final TableControlFormulasManager cellViewFormulasManager;

        public CustomImplementation(List<Control> cellControls, List<Control> formControls) {
            super(formControls);

            // A third manager built over the cell controls; like the other two, it is bound to a
            // row on each call.
            cellViewFormulasManager = new TableControlFormulasManager(cellControls, null);
            cellViewFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // This private clear only resets the cell manager. super.recalculate then clears and
            // reruns the two detail managers, and the cell formulas run last.
            clear();

            super.recalculate(formValue);
            cellViewRecycled(formValue);

        }

        private void clear() {
            Log.d(TAG, "Clear formulas manager");
            cellViewFormulasManager.setEnabled(false);
            cellViewFormulasManager.setValueRecalculatedListener(null);
        }


        private void cellViewRecycled(SFormValue formValue) {
            cellViewFormulasManager.setEnabled(true);
            // Set listener for this view
            CellViewRecalculateListener listener = new CellViewRecalculateListener(formValue);
            // Results from this manager go into the row through CellViewRecalculateListener, which
            // also creates values that are missing.
            cellViewFormulasManager.setValueRecalculatedListener(listener);
            // Use editing form value to recalculate all formulas
            cellViewFormulasManager.setFormValue(formValue);
            cellViewFormulasManager.recalculateAll();
        }
    }

    /**
     * Writes a recalculated default into the row, but only when the existing value still counts as
     * a default.
     */
    private static class DetailControlsDefaultRecalculateListener implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener {
        private SFormValue formValue;

        public DetailControlsDefaultRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void defaultValueRecalculated(String controlId, String value) {
            SValue controlValue = formValue.getValueByControlId(controlId);
            // Cases: no value for the control means skip. isDefault null means fill it and mark it
            // default. True means overwrite it. False, meaning the value was set as non-default,
            // keeps its text.
            if (controlValue == null || (controlValue.isDefault() != null && !controlValue.isDefault())) {
                return;
            }
            controlValue.setDefault(true);
            controlValue.setTextValue(value);
            // commons-lang isEmpty is true for null or "". For example, "" marks the value empty,
            // but " " does not.
            controlValue.setEmpty(StringUtils.isEmpty(value));
        }
    }

    private static class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private TableControlFormulasManager formulasManager;
        private SFormValue formValue;

        public DetailControlsRecalculateListener(SFormValue formValue, TableControlFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            if (formValue == null) {
                Log.e(TAG, "SFormValue is null");
                return;
            }

            SValue sValue = formValue.getValueByControlId(controlId);

            // Unlike the cell listener, a control with no value in the row is logged and dropped,
            // not created.
            if (sValue == null) {
                Log.e(TAG, "SValue for recalculated control is null: " + controlId + " = " + value);
                return;
            }

            sValue.setTextValue(value);
            sValue.setEmpty(StringUtils.isEmpty(value));
            // Lets the manager recalculate formulas that depend on this control, using the new
            // text.
            formulasManager.onValueUpdated(sValue);
        }
    }

    private static class CellViewRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private CellViewRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            if (formValue == null) {
                Log.e(TAG, "SFormValue is null");
                return;
            }
            SValue sValue = formValue.getValueByControlId(controlId);
            // A control with no value yet gets a new SValue, so values computed only for cells are
            // still stored in the row.
            if (sValue == null) {
                sValue = new SValue(controlId);
                sValue.setTextValue(value);
            } else {
                sValue.setTextValue(value);
            }
            sValue.setEmpty(StringUtils.isEmpty(value));

            // The value is passed to addControlValue whether it was found or newly created.
            formValue.addControlValue(sValue);
        }
    }

    /**
     * Runs data-source formulas for a row through a data-source refresh task and reports the
     * resulting text to the calculation listener.
     */
    private static class TableControlFormulasManager extends ControlValueFormulasManager {
        public TableControlFormulasManager(Collection<Control> controls, SFormValue formValue) {
            super(controls, formValue);
        }

        @Override
        protected void calculateInDataSource(final FormulasManagerBase.Calculation calculation,
                final FormulasManagerBase.CalculationListener listener) {
            // The row's current value for the target control is the starting point; when there is
            // none, a new SValue for that control id is used.
            SValue initialDsValue = getFormValue().getValueByControlId(calculation.getControlId());
            if (initialDsValue == null) {
                initialDsValue = new SValue(calculation.getControlId());
            }
            DSCalculatedFieldView.RefreshTask refreshTask = new DSCalculatedFieldView.RefreshTaskSync(
                    initialDsValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish(SValue sValue) {
                    // Only the text of the refreshed value is passed to the calculation listener;
                    // onStart above does nothing.
                    listener.calculationFinished(calculation, sValue.getTextValue());
                }
            }
            );
            // Caching is turned off so this refresh does not use cached results.
            refreshTask.setAllowCache(false);
            refreshTask.refresh(null);
        }
    }
}
