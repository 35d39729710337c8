package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.interfaces.ServerFilteredControl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.FormulasEngine;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the formulas of a set of controls against a form value through {@link FormulasEngine} and
 * reports the results to listeners.
 * <p>
 * Each formula is a {@link Calculation} with a goal (value, default value, enabling, showing).
 * When a value changes, every calculation that refers to it is run again, and so on for the
 * values those calculations produce, each calculation after the ones it depends on. Calculations
 * of a data source (aggregates) run asynchronously through {@link #calculateInDataSource}.
 */
public abstract class FormulasManagerBase {
    private static final String TAG = FormulasManagerBase.class.getSimpleName();
    private static final String CURRENT_ITEM_PREFIX = "current.";
    private static final String PARENT_ITEM_PREFIX = "parent.";
    /**
     * Used only when the engine rejects a formula: the text between angle brackets, with no
     * brackets inside, is taken as a reference.
     */
    private static final Pattern REFERENCE = Pattern.compile("<([^<>]+)>");

    public enum CalculationGoal {
        VALUE, DEFAULT_VALUE, ENABLE, SHOW, ITEM_LIST
    }

    public interface CalculationListener {
        void calculationFinished(Calculation calculation, String value);
    }

    /**
     * One formula of one control.
     */
    public static class Calculation {
        private final Control control;
        private final CalculationGoal goal;
        private final String formula;
        private final boolean inDataSource;
        /**
         * Control ids the formula reads; references that name no control are not kept.
         */
        final List<String> dependencies = new ArrayList<>();
        boolean hasReferences;
        boolean usesLocation;

        Calculation(Control control, CalculationGoal goal, String formula, boolean inDataSource) {
            this.control = control;
            this.goal = goal;
            this.formula = formula;
            this.inDataSource = inDataSource;
        }

        public String getControlId() {
            return control.getControlId();
        }

        Control getControl() {
            return control;
        }

        CalculationGoal getGoal() {
            return goal;
        }

        String getFormula() {
            return formula;
        }

        boolean isInDataSource() {
            return inDataSource;
        }
    }

    /**
     * Keeps config order. Calculations are created and run in it, and the first control with a
     * given name wins in findControlId.
     */
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Calculation> calculations = new ArrayList<>();
    /**
     * Data source fields of a calculate button. Their value calculations run only through
     * recalculateAll or recalculateControls, never as dependents of a changed value.
     */
    private final Set<String> manualControlIds = new HashSet<>();
    private SFormValue formValue;
    private String key;
    private boolean enabled = true;
    private boolean notRecalculateParent;

    private ControlValueFormulasManager.OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private ControlValueFormulasManager.OnEnableRecalculatedListener enableRecalculatedListener;
    private ControlValueFormulasManager.OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private ControlValueFormulasManager.OnShowRecalculatedListener showRecalculatedListener;
    private ControlValueFormulasManager.OnValueRecalculatedListener valueRecalculatedListener;

    private boolean running;
    /**
     * Ids whose values changed while a pass ran. The outermost pass runs their dependents when it
     * ends.
     */
    private final Set<String> changedWhileRunning = new LinkedHashSet<>();

    protected FormulasManagerBase(Collection<Control> controls, SFormValue formValue) {
        this.formValue = formValue;
        if (controls != null) {
            for (Control control : controls) {
                if (control != null) {
                    this.controls.put(control.getControlId(), control);
                }
            }
        }
        for (Control control : this.controls.values()) {
            if (control instanceof CalculateButton && ((CalculateButton) control).getCalculatedFieldsId() != null) {
                // As FormView takes them: a calculate button refreshes only its data source
                // fields on demand; plain calculated fields follow their inputs.
                for (String fieldId : ((CalculateButton) control).getCalculatedFieldsId()) {
                    if (this.controls.get(fieldId) instanceof DSCalculatedField) {
                        manualControlIds.add(fieldId);
                    }
                }
            }
        }
        // Runs after every control is registered, so a formula may name a control that comes
        // later.
        for (Control control : this.controls.values()) {
            for (Calculation calculation : createCalculations(control)) {
                prepare(calculation);
                calculations.add(calculation);
            }
        }
    }

    /**
     * A manager for the same controls and form value, with no listeners.
     */
    protected FormulasManagerBase(FormulasManagerBase other) {
        // Shares the Calculation objects. Listeners stay unset, and the running state and queued
        // changes start empty.
        controls.putAll(other.controls);
        calculations.addAll(other.calculations);
        manualControlIds.addAll(other.manualControlIds);
        formValue = other.formValue;
        key = other.key;
        enabled = other.enabled;
        notRecalculateParent = other.notRecalculateParent;
    }

    /**
     * The calculations this manager runs for a control.
     */
    protected abstract List<Calculation> createCalculations(Control control);

    /**
     * Runs a data source calculation (the aggregate of a DSCalculatedField, filtered by the
     * manager's key) and calls the listener with its text result, possibly later and on another
     * thread.
     */
    protected void calculateInDataSource(final Calculation calculation, final CalculationListener listener) {
        // A control without a value in the form starts from an empty value with its id.
        SValue initialValue = formValue != null ? formValue.getValueByControlId(calculation.getControlId()) : null;
        if (initialValue == null) {
            initialValue = new SValue(calculation.getControlId());
        }
        DSCalculatedFieldView.RefreshTask task = new DSCalculatedFieldView.RefreshTaskAsync(initialValue,
                new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(SValue sValue) {
                        // An empty result is reported as an empty string, whatever text the value
                        // holds.
                        listener.calculationFinished(calculation, sValue.isEmpty() ? "" : sValue.getTextValue());
                    }
                });
        task.refresh(key);
    }

    /**
     * The references a data source calculation filters on.
     */
    private static List<String> getDataSourceVariables(Calculation calculation) {
        List<String> variables = calculation.getControl() instanceof DSCalculatedField
                ? ((DSCalculatedField) calculation.getControl()).getFilterVariables() : null;
        return variables != null ? variables : Collections.<String>emptyList();
    }

    /**
     * Gives a data source calculation the current values of the controls it filters on.
     */
    private void setDataSourceFilter(Calculation calculation) {
        if (calculation.getControl() instanceof DSCalculatedField) {
            assignReplaceValuesToFilter((DSCalculatedField) calculation.getControl());
        }
    }

    /**
     * Gives a server-filtered control the current form values of its filter variables, under this
     * manager's key.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl control) {
        HashMap<String, SValue> values = new HashMap<>();
        List<String> variables = control.getFilterVariables();
        // A variable that names no control, or whose control has no value, is left out of the map.
        for (String variable : variables != null ? variables : Collections.<String>emptyList()) {
            String controlId = findControlId(variable);
            SValue value = controlId != null ? findValue(controlId) : null;
            if (value != null) {
                values.put(variable, value);
            }
        }
        control.setFilterValues(values, key);
    }

    protected static Calculation newCalculation(Control control, CalculationGoal goal, String formula) {
        return new Calculation(control, goal, formula, false);
    }

    protected static Calculation newDataSourceCalculation(Control control) {
        return new Calculation(control, CalculationGoal.VALUE, null, true);
    }

    private void prepare(Calculation calculation) {
        List<String> references;
        if (calculation.isInDataSource()) {
            references = getDataSourceVariables(calculation);
        } else {
            try {
                references = FormulasEngine.getReferences(calculation.getFormula());
                // Stays false for a formula the engine rejects.
                calculation.usesLocation = FormulasEngine.usesFunctions(calculation.getFormula(), FormulasEngine.LOCATION_FUNCTIONS);
            } catch (FormulasEngine.FormulaException e) {
                Log.w(TAG, "Formula of " + calculation.getControlId() + ": " + e.getMessage());
                // A broken formula still depends on what it names, so it is run (and gives an
                // empty value) when those change.
                references = new ArrayList<>();
                Matcher matcher = REFERENCE.matcher(calculation.getFormula());
                while (matcher.find()) {
                    references.add(matcher.group(1).trim());
                }
            }
        }
        for (String reference : references) {
            String controlId = findControlId(reference);
            if (controlId != null) {
                calculation.dependencies.add(controlId);
            }
        }
        // Only references to controls make a calculation depend on others; data source item
        // fields ("current.X") do not change while the form is open.
        calculation.hasReferences = !calculation.dependencies.isEmpty();
    }

    // ---- settings ------------------------------------------------------------------------------

    public void setListeners(ControlValueFormulasManager.OnDefaultValueRecalculatedListener defaultValueListener,
                             ControlValueFormulasManager.OnEnableRecalculatedListener enableListener,
                             ControlValueFormulasManager.OnItemListValueRecalculatedListener itemListListener,
                             ControlValueFormulasManager.OnShowRecalculatedListener showListener,
                             ControlValueFormulasManager.OnValueRecalculatedListener valueListener) {
        defaultValueRecalculatedListener = defaultValueListener;
        enableRecalculatedListener = enableListener;
        itemListValueRecalculatedListener = itemListListener;
        showRecalculatedListener = showListener;
        valueRecalculatedListener = valueListener;
    }

    public void setDefaultValueRecalculatedListener(ControlValueFormulasManager.OnDefaultValueRecalculatedListener listener) {
        defaultValueRecalculatedListener = listener;
    }

    public void setEnableRecalculatedListener(ControlValueFormulasManager.OnEnableRecalculatedListener listener) {
        enableRecalculatedListener = listener;
    }

    public void setItemListValueRecalculatedListener(ControlValueFormulasManager.OnItemListValueRecalculatedListener listener) {
        itemListValueRecalculatedListener = listener;
    }

    public void setShowRecalculatedListener(ControlValueFormulasManager.OnShowRecalculatedListener listener) {
        showRecalculatedListener = listener;
    }

    public void setValueRecalculatedListener(ControlValueFormulasManager.OnValueRecalculatedListener listener) {
        valueRecalculatedListener = listener;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * The key under which server filter values of data source calculations are kept.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A disabled manager calculates nothing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * When set (rows of a table), references are looked up only in this manager's form value, not
     * in the parent form's value.
     */
    public void setNotRecalculateParent(boolean notRecalculateParent) {
        this.notRecalculateParent = notRecalculateParent;
    }

    // ---- recalculation -------------------------------------------------------------------------

    public void recalculateAll() {
        recalculateAll(null);
    }

    /**
     * Runs every calculation; the listener is called once when all of them finished.
     */
    public void recalculateAll(CalculationListener listener) {
        run(new ArrayList<>(calculations), listener);
    }

    /**
     * Runs the calculations that refer to no other control (constants, dates, the data source
     * item), and those that depend on them.
     */
    public void recalculateIndependent() {
        List<Calculation> selected = new ArrayList<>();
        Set<String> produced = new HashSet<>();
        for (Calculation calculation : calculations) {
            if (!calculation.hasReferences && !isManual(calculation)) {
                selected.add(calculation);
                // Only value calculations produce something other formulas read. Enabling, showing
                // and item lists feed none.
                if (calculation.getGoal() == CalculationGoal.VALUE) {
                    produced.add(calculation.getControlId());
                }
            }
        }
        // dependents() never returns one of these, as each has no dependencies.
        selected.addAll(dependents(produced, false));
        run(selected, null);
    }

    /**
     * Runs the calculations of the given controls, except values that a calculate button
     * computes on demand, and those that depend on them.
     */
    public void recalculateControlIfAuto(List<Control> controlsToCalculate) {
        runForControls(controlsToCalculate, null, false, null);
    }

    /**
     * Runs the calculations with the goal of the given controls, and those that depend on them.
     */
    public void recalculateControls(Collection<Control> controlsToCalculate, CalculationGoal goal) {
        runForControls(controlsToCalculate, goal, true, null);
    }

    /**
     * Runs the value calculations of the controls with these ids (and their dependents); the
     * listener is called once when all of them finished.
     */
    public void recalculateControls(List<String> controlIds, CalculationListener listener) {
        List<Control> list = new ArrayList<>();
        for (String controlId : controlIds) {
            Control control = controls.get(controlId);
            if (control != null) {
                list.add(control);
            }
        }
        runForControls(list, CalculationGoal.VALUE, true, listener);
    }

    private void runForControls(Collection<Control> controlsToCalculate, CalculationGoal goal, boolean includeManual,
                                CalculationListener listener) {
        Set<String> ids = new HashSet<>();
        for (Control control : controlsToCalculate) {
            ids.add(control.getControlId());
        }
        List<Calculation> selected = new ArrayList<>();
        Set<String> produced = new HashSet<>();
        for (Calculation calculation : calculations) {
            if (ids.contains(calculation.getControlId()) && (goal == null || calculation.getGoal() == goal)
                    && (includeManual || !isManual(calculation))) {
                selected.add(calculation);
                if (calculation.getGoal() == CalculationGoal.VALUE) {
                    produced.add(calculation.getControlId());
                }
            }
        }
        // The list may repeat a calculation already selected; order() runs each only once. Manual
        // values are never reached as dependents, even when includeManual is set.
        selected.addAll(dependents(produced, false));
        run(selected, listener);
    }

    /**
     * A value changed: runs every calculation that depends on it.
     */
    public void onValueUpdated(SValue value) {
        if (value != null) {
            onValuesChanged(Collections.singleton(value.getControlId()));
        }
    }

    public void onValuesUpdated(List<SValue> values) {
        Set<String> ids = new LinkedHashSet<>();
        for (SValue value : values) {
            ids.add(value.getControlId());
        }
        onValuesChanged(ids);
    }

    private void onValuesChanged(Set<String> controlIds) {
        if (!enabled) {
            return;
        }
        if (running) {
            // Listeners report values back while a pass runs; they are handled after it.
            changedWhileRunning.addAll(controlIds);
            return;
        }
        run(dependents(controlIds, false), null);
    }

    /**
     * Whether a formula reads the device location.
     */
    public boolean needLocationPermission() {
        for (Calculation calculation : calculations) {
            if (calculation.usesLocation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the calculations that read the device location, once it is known.
     */
    public void recalculateAllLocation() {
        List<Calculation> selected = new ArrayList<>();
        Set<String> produced = new HashSet<>();
        for (Calculation calculation : calculations) {
            if (calculation.usesLocation) {
                selected.add(calculation);
                if (calculation.getGoal() == CalculationGoal.VALUE) {
                    produced.add(calculation.getControlId());
                }
            }
        }
        selected.addAll(dependents(produced, false));
        run(selected, null);
    }

    private boolean isManual(Calculation calculation) {
        return calculation.getGoal() == CalculationGoal.VALUE && manualControlIds.contains(calculation.getControlId());
    }

    /**
     * Every calculation that depends, directly or through other calculated values, on the given
     * controls.
     */
    private List<Calculation> dependents(Set<String> changedIds, boolean includeManual) {
        // Grows the set of reached ids until a sweep adds nothing. Only value calculations extend
        // it, and reached.add returning false stops cycles. Example: with B = <A> and C = <B>, a
        // change of A reaches B, then C. The changed controls' own calculations are not included
        // unless they read a reached id.
        Set<String> reached = new HashSet<>(changedIds);
        Set<Calculation> result = new LinkedHashSet<>();
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Calculation calculation : calculations) {
                // A manual value is skipped, so what depends on the change only through it is not
                // reached either.
                if (result.contains(calculation) || (!includeManual && isManual(calculation))) {
                    continue;
                }
                for (String dependency : calculation.dependencies) {
                    if (reached.contains(dependency)) {
                        result.add(calculation);
                        if (calculation.getGoal() == CalculationGoal.VALUE && reached.add(calculation.getControlId())) {
                            grown = true;
                        }
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Orders calculations so that each value calculation runs before those that read it. Cycles
     * are cut where they close.
     */
    private List<Calculation> order(Collection<Calculation> selected) {
        // A control may have several value calculations; all of them count as producers of its id.
        Map<String, List<Calculation>> valueCalculations = new LinkedHashMap<>();
        for (Calculation calculation : selected) {
            if (calculation.getGoal() == CalculationGoal.VALUE) {
                List<Calculation> list = valueCalculations.get(calculation.getControlId());
                if (list == null) {
                    list = new ArrayList<>();
                    valueCalculations.put(calculation.getControlId(), list);
                }
                list.add(calculation);
            }
        }
        List<Calculation> ordered = new ArrayList<>();
        Set<Calculation> visiting = new HashSet<>();
        Set<Calculation> done = new HashSet<>();
        for (Calculation calculation : selected) {
            visit(calculation, valueCalculations, visiting, done, ordered);
        }
        return ordered;
    }

    private void visit(Calculation calculation, Map<String, List<Calculation>> valueCalculations,
                       Set<Calculation> visiting, Set<Calculation> done, List<Calculation> ordered) {
        // A calculation already on the current path closes a cycle. It is skipped there and runs
        // after the one that reads it. Example: for A = <B> and B = <A>, starting at A, B runs
        // first with A's old value, then A runs.
        if (done.contains(calculation) || !visiting.add(calculation)) {
            return;
        }
        for (String dependency : calculation.dependencies) {
            // Producers outside the selection are not run; their current values are read.
            List<Calculation> producers = valueCalculations.get(dependency);
            if (producers != null) {
                for (Calculation producer : producers) {
                    visit(producer, valueCalculations, visiting, done, ordered);
                }
            }
        }
        visiting.remove(calculation);
        done.add(calculation);
        ordered.add(calculation);
    }

    /**
     * Counts the data source calculations still running for one pass.
     */
    private final class Pass {
        final CalculationListener listener;
        int pending;
        /**
         * True while run() is working. Synchronous results never call the listener then; it is
         * called once run() is over and no data source result is pending.
         */
        boolean started = true;
        Calculation lastCalculation;
        String lastValue;

        Pass(CalculationListener listener) {
            this.listener = listener;
        }

        void finished(Calculation calculation, String value) {
            if (calculation != null) {
                lastCalculation = calculation;
                lastValue = value;
            }
            // When nothing ran, the listener gets null and null. Otherwise it gets the last
            // finished calculation and its value.
            if (!started && pending == 0 && listener != null) {
                listener.calculationFinished(lastCalculation, lastValue);
            }
        }
    }

    private void run(Collection<Calculation> selected, CalculationListener listener) {
        final Pass pass = new Pass(listener);
        // A disabled manager still calls the listener once, with null and null.
        if (!enabled) {
            pass.started = false;
            pass.finished(null, null);
            return;
        }
        // Only the outermost run clears running and handles queued changes. A run started from a
        // listener during a pass is nested.
        boolean outerRun = !running;
        running = true;
        Set<String> computed = new HashSet<>();
        try {
            for (final Calculation calculation : order(selected)) {
                if (calculation.isInDataSource()) {
                    pass.pending++;
                    runInDataSource(calculation, pass);
                } else {
                    // A null result (a broken condition) dispatches nothing but still counts as
                    // finished.
                    String value = evaluate(calculation);
                    if (value != null) {
                        dispatch(calculation, value);
                    }
                    if (calculation.getGoal() == CalculationGoal.VALUE) {
                        computed.add(calculation.getControlId());
                    }
                    pass.finished(calculation, value);
                }
            }
        } finally {
            if (outerRun) {
                running = false;
            }
        }
        if (outerRun && !changedWhileRunning.isEmpty()) {
            Set<String> changed = new LinkedHashSet<>(changedWhileRunning);
            changedWhileRunning.clear();
            // Values this pass produced already had their dependents in it.
            changed.removeAll(computed);
            if (!changed.isEmpty()) {
                // This follow-up pass is itself outermost, so what it queues is handled too,
                // before the listener below is called.
                run(dependents(changed, false), null);
            }
        }
        pass.started = false;
        pass.finished(null, null);
    }

    private void runInDataSource(final Calculation calculation, final Pass pass) {
        final Control control = calculation.getControl();
        setDataSourceFilter(calculation);
        calculateInDataSource(calculation, new CalculationListener() {
            @Override
            public void calculationFinished(final Calculation finished, final String value) {
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        // Counted down even when the result is dropped, so the pass listener is
                        // still called.
                        pass.pending--;
                        if (enabled && controls.containsKey(control.getControlId())) {
                            dispatch(calculation, value);
                            // Dependents of an asynchronous result run in a pass of their own.
                            if (pass.started) {
                                changedWhileRunning.add(calculation.getControlId());
                            } else {
                                onValuesChanged(Collections.singleton(calculation.getControlId()));
                            }
                        }
                        pass.finished(calculation, value);
                    }
                };
                Looper mainLooper = Looper.getMainLooper();
                // Results are applied on the main thread. When already on it, or when there is no
                // main looper, they are applied at once, possibly inside the running pass.
                if (mainLooper == null || Looper.myLooper() == mainLooper) {
                    deliver.run();
                } else {
                    new Handler(mainLooper).post(deliver);
                }
            }
        });
    }

    /**
     * @return the text result, or null when the formula has an error
     */
    protected String evaluate(Calculation calculation) {
        try {
            // Conditions come back as "true" or "false", which dispatch parses again.
            if (calculation.getGoal() == CalculationGoal.ENABLE || calculation.getGoal() == CalculationGoal.SHOW) {
                return String.valueOf(FormulasEngine.evaluateBoolean(calculation.getFormula(), resolver));
            }
            return FormulasEngine.evaluate(calculation.getFormula(), resolver);
        } catch (FormulasEngine.FormulaException | RuntimeException e) {
            Log.w(TAG, "Formula of " + calculation.getControlId() + " (" + calculation.getFormula() + "): " + e.getMessage());
            // A broken value formula gives an empty value; a broken condition changes nothing.
            return calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE ? "" : null;
        }
    }

    private void dispatch(Calculation calculation, String value) {
        String controlId = calculation.getControlId();
        switch (calculation.getGoal()) {
            case VALUE:
                SValue sValue = formValue != null ? formValue.getValueByControlId(controlId) : null;
                if (sValue != null) {
                    // Sets the result on the form's own value when it has one for the control; the
                    // listener is called either way.
                    sValue.setTextValue(value);
                    // Null and "" both mark the value empty.
                    sValue.setEmpty(StringUtils.isEmpty(value));
                }
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    // Any text but "true", in any case, gives false.
                    enableRecalculatedListener.enableRecalculated(controlId, Boolean.parseBoolean(value));
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    showRecalculatedListener.showRecalculated(controlId, Boolean.parseBoolean(value));
                }
                break;
            case ITEM_LIST:
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, calculation.getFormula(), value);
                }
                break;
            default:
                break;
        }
    }

    // ---- references ----------------------------------------------------------------------------

    private final FormulasEngine.ValueResolver resolver = new FormulasEngine.ValueResolver() {
        @Override
        public String resolve(String reference) {
            return resolveReference(reference);
        }
    };

    /**
     * The control a reference names: its id, or the name of a control of this manager, or any
     * control id of the config.
     */
    protected String findControlId(String reference) {
        // Looks up ids of this manager first, then names of its controls, then ids in the whole
        // config. Names are not looked up in the config.
        if (controls.containsKey(reference)) {
            return reference;
        }
        for (Control control : controls.values()) {
            if (reference.equals(control.getName())) {
                return control.getControlId();
            }
        }
        // Without an application instance, config ids are not looked up.
        Config config = SnappiiApplication.getInstance() != null ? SnappiiApplication.getConfig() : null;
        if (config != null && config.getControlById(reference) != null) {
            return reference;
        }
        return null;
    }

    /**
     * The text a reference stands for: a control value, or a field of the data source item
     * ("current.Field") or of its parent item ("parent.Field"); null when unknown.
     */
    protected String resolveReference(String reference) {
        DatasourceItem item = formValue != null ? formValue.getDatasourceItem() : null;
        // Item prefixes are checked first, so a control id or name starting with them cannot be
        // referenced.
        if (reference.startsWith(CURRENT_ITEM_PREFIX)) {
            return itemField(item, reference.substring(CURRENT_ITEM_PREFIX.length()));
        }
        if (reference.startsWith(PARENT_ITEM_PREFIX)) {
            return itemField(item != null ? item.getParentItem() : null, reference.substring(PARENT_ITEM_PREFIX.length()));
        }
        String controlId = findControlId(reference);
        if (controlId == null) {
            return null;
        }
        SValue value = findValue(controlId);
        // A known control with no value, or an empty one, reads as an empty string. Only unknown
        // names give null.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return StringUtils.defaultString(value.getTextValue());
    }

    /**
     * Walks from this form value up through its parents; the nearest one holding the control wins.
     */
    private SValue findValue(String controlId) {
        SFormValue current = formValue;
        while (current != null) {
            SValue value = current.getValueByControlId(controlId);
            // With notRecalculateParent, a control missing from this form gives null rather than
            // the parent form's value.
            if (value != null || notRecalculateParent) {
                return value;
            }
            current = current.getParentValue();
        }
        return null;
    }

    /**
     * Item values win over raw values. A missing item or field reads as an empty string.
     */
    private static String itemField(DatasourceItem item, String field) {
        if (item == null) {
            return "";
        }
        if (item.getValues() != null) {
            SValue value = item.getValues().get(field);
            if (value != null) {
                return value.isEmpty() ? "" : StringUtils.defaultString(value.getTextValue());
            }
        }
        if (item.getRawValues() != null && item.getRawValues().get(field) != null) {
            return String.valueOf(item.getRawValues().get(field));
        }
        return "";
    }
}
