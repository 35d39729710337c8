package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes the default values of inputs: a default that is a formula (e.g. {@code <Price> * 2}
 * or {@code TODAY()}) is evaluated, a plain default text of a text input is given as it is.
 */
public class DefaultValueFormulasManager extends FormulasManagerBase {

    public DefaultValueFormulasManager(Collection<Control> controls, SFormValue formValue) {
        super(controls, formValue);
    }

    /**
     * A manager for the same controls and form value, with no listeners (one per table cell).
     */
    public DefaultValueFormulasManager(DefaultValueFormulasManager other) {
        super(other);
    }

    /**
     * The controls that got no value from form-level auto-fill, so their defaults apply.
     */
    public static List<Control> getControlsWithoutValues(Collection<Control> controls, List<SValue> values) {
        // Null values means nothing was auto-filled, so every control is returned.
        Set<String> filled = new HashSet<>();
        if (values != null) {
            for (SValue value : values) {
                filled.add(value.getControlId());
            }
        }
        List<Control> result = new ArrayList<>();
        for (Control control : controls) {
            // Matched by control id only; the order of the controls is kept.
            if (!filled.contains(control.getControlId())) {
                result.add(control);
            }
        }
        return result;
    }

    @Override
    protected List<Calculation> createCalculations(Control control) {
        List<Calculation> result = new ArrayList<>();
        if (control instanceof HasDefaultValue) {
            String defaultValue = ((HasDefaultValue) control).getDefaultValue();
            // A plain default only counts for a text input. Other controls get a calculation only
            // when the default is a formula.
            if (StringUtils.isNotBlank(defaultValue)
                    && (FormulasEngine.isFormula(defaultValue) || control instanceof TextInput)) {
                // Plain text goes in as a string literal, so the engine gives it back as text
                // instead of evaluating it.
                String formula = FormulasEngine.isFormula(defaultValue) ? defaultValue : quote(defaultValue);
                result.add(newCalculation(control, CalculationGoal.DEFAULT_VALUE, formula));
            }
        }
        return result;
    }

    private static String quote(String text) {
        // Backslashes are doubled and quotes doubled inside the quotes: 5" pipe becomes "5""
        // pipe".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\"\"") + "\"";
    }
}
