/*
 * Tells FormulasManagerBase which calculations each control needs. A DSCalculatedField gets a
 * data-source calculation. A CalculatedField with a non-blank formula gets a VALUE calculation.
 * Any control may then add ENABLE and SHOW calculations from its enabling and viewing formulas.
 * The nested interfaces are callbacks keyed by control id for recalculated values, default values,
 * enabled and shown state, and item-list values.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the formula-driven state of a form up to date: the values of calculated fields (formula
 * or data source aggregate), and whether controls are enabled (enabling formula) and shown
 * (viewing formula).
 */
public class ControlValueFormulasManager extends FormulasManagerBase {

    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, String value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, String value);
    }

    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean isEnable);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean isVisible);
    }

    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String formula, String value);
    }

    public ControlValueFormulasManager(Collection<Control> controls, SFormValue formValue) {
        super(controls, formValue);
    }

    /**
     * A manager for the same controls and form value, with no listeners (one per table cell).
     */
    public ControlValueFormulasManager(ControlValueFormulasManager other) {
        super(other);
    }

    @Override
    protected List<Calculation> createCalculations(Control control) {
        List<Calculation> result = new ArrayList<>();
        // The data-source branch comes first, so a control that matches it never also gets a VALUE
        // formula calculation.
        if (control instanceof DSCalculatedField) {
            result.add(newDataSourceCalculation(control));
        } else if (control instanceof CalculatedField && StringUtils.isNotBlank(((CalculatedField) control).getFormula())) {
            result.add(newCalculation(control, CalculationGoal.VALUE, ((CalculatedField) control).getFormula()));
        }
        // Applies to every control type, after any value calculation. A control with no usable
        // formula gives an empty list.
        addFormula(result, control, CalculationGoal.ENABLE, control.getEnablingFormula());
        addFormula(result, control, CalculationGoal.SHOW, control.getViewingFormula());
        return result;
    }

    private static void addFormula(List<Calculation> result, Control control, CalculationGoal goal, Formula formula) {
        // A null formula or blank text such as "  " adds no calculation.
        if (formula != null && StringUtils.isNotBlank(formula.getText())) {
            result.add(newCalculation(control, goal, formula.getText()));
        }
    }
}
