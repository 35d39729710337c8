/*
 * Submits a form's values in the background, with no screen shown. submit gathers the controls of
 * every page and builds an SFormValue whose datasource item is empty. It then fills in values from
 * form-level autofill, from an autofill datasource item, or from the value factory. Default-value
 * and value formulas run next, and each recalculated value comes back through the listener
 * methods. When the value formulas report that they are finished, execute compiles a
 * FormSubmitTaskRecord and hands it to ShadowFormSubmit. submit must run first, because it sets
 * the controls, formValue and formulasManager fields that the callbacks and execute read.
 */
package com.solrafen.snappii.submit;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.form.AutoFiller;
import com.solrafen.snappii.ui.view.form.FormLevelAutoFiller;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ShadowSubmitter implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {

    private static final String TAG = ShadowSubmitter.class.getSimpleName();

    /**
     * The form being submitted; it supplies the pages, the datasource action and the form actions.
     */
    private final UniversalForm control;

    /**
     * Assigned in submit before either recalculateAll runs, because valueRecalculated also writes
     * each result into this manager's form value.
     */
    private ControlValueFormulasManager formulasManager;

    /**
     * Keyed by control id. Both fields stay null until submit runs, so valueRecalculated ignores
     * callbacks that arrive earlier.
     */
    private Map<String, Control> controls;
    private SFormValue formValue;

    public ShadowSubmitter(UniversalForm control) {
        this.control = control;
    }

    public void submit() {
        controls = getAllControls(control);
        formValue = getFormValue(control);

        // Form-level autofill values are added before the loop below, so those controls already
        // have a value and the loop leaves them alone.
        List<SValue> formLevelAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFill);

        AutoFiller autoFiller = new AutoFiller(0);
        autoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillItem = autoFiller.getAutoFillItem(control, formValue);

        // Only controls still without a value are filled. If an autofill item exists, the value
        // comes from that item alone; a null result leaves the control empty, and the factory is
        // not used. With no autofill item, the factory builds a value from the form value's empty
        // datasource item.
        for (Control control : controls.values()) {
            SValue value = formValue.getValueByControlId(control.getControlId());
            if (value == null) {
                if (autoFillItem != null) {
                    SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (valueFromDatasourceItem != null) {
                        valueFromDatasourceItem.setControlId(control.getControlId());
                        formValue.addControlValue(valueFromDatasourceItem);
                    }
                } else {
                    value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(value);
                }
            }
        }

        // The controls that getControlsWithoutValues picks here, given the form-level autofill
        // values, get their default-value formulas evaluated.
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);
        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);

        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);

        formulasManager.setValueRecalculatedListener(this);
        formulasManager.setDefaultValueRecalculatedListener(this);

        // Default values are calculated first. Each result also goes into formulasManager's form
        // value through valueRecalculated, so the value formulas started next can read it.
        defaultValueFormulasManager.recalculateAll();
        // The listener is called once, when every calculation (data source ones too) has
        // finished, so the form is submitted once with all its values.
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, String controlId) {
                ShadowSubmitter.this.execute();
            }
        });
    }

    /**
     * Later pages overwrite earlier entries that share a control id. Null or empty pages give an
     * empty map.
     */
    private Map<String, Control> getAllControls(UniversalForm control) {
        Map <String, Control> result = new HashMap<>();
        List<List<Control>> pages = control.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (List<Control> pageControls : pages) {
                for (Control controlItem : pageControls) {
                    result.put(controlItem.getControlId(), controlItem);
                }
            }
        }
        return result;
    }

    private SFormValue getFormValue(UniversalForm control) {
        DatasourceItem item = makeDatasourceItem();
        SFormValue value = new SFormValue(control.getControlId());
        value.setDatasourceItem(item);

        FormAction dsAction = control.getDataSourceAction();
        // UPDATE and ADD both set mode 2. Other submission types, or a form with no datasource
        // action, keep SFormValue's default mode.
        if (dsAction != null) {
            // mode 2 is the edit mode
            switch (dsAction.getSubmissionType()) {
                case UPDATE:
                    value.setMode(2);
                    break;
                case ADD:
                    value.setMode(2);
                    break;
            }
        }

        return value;
    }

    private DatasourceItem makeDatasourceItem() {
        return DatasourceItem.createEmpty();
    }

    /**
     * Builds the value against the parent of the form value's datasource item. It is marked
     * non-empty whatever the text is, and the same object is added both to formValue and to the
     * formulas manager's form value.
     */
    @Override
    public void valueRecalculated(String controlId, String textValue) {
        Control control = controls.get(controlId);

        if (formValue != null) {
            SValue createdValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            createdValue.setTextValue(textValue);
            createdValue.setEmpty(false);

            formValue.addControlValue(createdValue);
            formulasManager.getFormValue().addControlValue(createdValue);
        }
    }

    /**
     * Default-value results are stored exactly like recalculated values.
     */
    @Override
    public void defaultValueRecalculated(String controlId, String textValue) {
        valueRecalculated(controlId, textValue);
    }

    /**
     * Compiles the task from the final formValue and the form's actions. Datasource actions are
     * removed when the form is in mode 2 but has no datasource item.
     */
    public void execute() {
        List<FormAction> formAction = SubmitUtils.getFormAction(control);
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(formValue, formAction);

        //if datasource action has been added but it has no item id afterward => remove such actions
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            ListIterator<FormAction> iterator = formSubmitTaskRecord.getActions().getList().listIterator();
            while (iterator.hasNext()) {
                FormAction action = iterator.next();
                if (action.isDataSourceAction()) {
                    iterator.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }

        ShadowFormSubmit shadowFormSubmit = new ShadowFormSubmit(control);
        shadowFormSubmit.submit(formSubmitTaskRecord);
    }

}
