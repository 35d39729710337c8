/*
 * Submits a form without showing it. execute builds a fresh form value and fills it from
 * form-level auto-fill, an auto-fill datasource item or control defaults. It then runs the
 * default-value formulas and then the control-value formulas. When the control-value pass reports
 * it has finished, a Submitter runs the form's actions. Recalculated values come back through the
 * listener callbacks and are written into the form value. After submission, an optional
 * InvalidateListener is notified.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.submit.Submitter;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvisibleSubmitListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener,
		ControlValueFormulasManager.OnEnableRecalculatedListener,
		ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
		ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnItemListValueRecalculatedListener {

	private Map<String, Control> controls;
	private SFormValue formValue;
	private ControlValueFormulasManager formulasManager;
	private DefaultValueFormulasManager defaultValueFormulasManager;
	private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();
	private UniversalForm control;
	private Context context;
	private SFormValue parentFormValue;
	private InvalidateListener invalidateListener;

	public InvisibleSubmitListener(Context context, UniversalForm control, SFormValue parentFormValue) {
		this.control = control;
		this.context = context;
		this.parentFormValue = parentFormValue;
	}

	@Override
	public void execute() {
		// Both formula managers stay null until prepareFormValue creates them, so this call must
		// come first.
		prepareFormValue();
		defaultValueFormulasManager.recalculateAll();
		// The error argument is not checked, so submission starts whenever the calculation reports
		// that it has finished.
		formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
			@Override
			public void calculationFinished(FormulasManagerBase.Calculation calculation, String error) {
				startSubmission();
			}
		});
	}

	private void prepareFormValue() {
		formValue = new SFormValue(control.getControlId());
		formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));
		FormAction dsAction = control.getDataSourceAction();
		if (dsAction != null) {
			// UPDATE and ADD both set mode 2; any other submission type, or no datasource action,
			// leaves the default mode.
			switch (dsAction.getSubmissionType()) {
				case UPDATE:
					formValue.setMode(2);
					break;
				case ADD:
					formValue.setMode(2);
					break;
			}
		}
		// Controls are keyed by id across all pages, so a duplicate id keeps the control from the
		// later page.
		controls = new HashMap<>();
		for (List<Control> page : control.getPages()) {
			for (Control c : page) {
				controls.put(c.getControlId(), c);
			}
		}
		// Form-level auto-fill values go in first, so the loop below fills only controls that
		// still have no value.
		List<SValue> levelAutoFillValues = new FormLevelAutoFiller().getAutoFillValues(control);
		formValue.addControlValues(levelAutoFillValues);
		AutoFiller autoFiller = new AutoFiller(0);
		autoFiller.setKey(formValue.getKey());
		DatasourceItem autoFillDSItem = autoFiller.getAutoFillItem(control, formValue);
		// if no values, create it from datasource item
		for (Control c : controls.values()) {
			// With an auto-fill item, the value is read from it, and a null result leaves the
			// control empty. Without one, a value is created from the control and the form's
			// datasource item.
			if (formValue.getValueByControlId(c.getControlId()) == null) {
				if (autoFillDSItem != null) {
					SValue v = DataSourceUtils.getValueFromDatasourceItem(autoFillDSItem, c);
					if (v != null) {
						v.setControlId(c.getControlId());
						formValue.addControlValue(v);
					}
				} else {
					SValue sValue = SValueFactory.createControlValue(c, formValue.getDatasourceItem());
					formValue.addControlValue(sValue);
				}
			}
		}
		// The map is cleared and rebuilt on each execute, so controls from an earlier run do not
		// carry over.
		calculatedControls.clear();
		for (Control c : controls.values()) {
			if (c instanceof CalculatedField) {
				calculatedControls.put(c.getControlId(), (CalculatedField) c);
			}
		}
		// The default-value manager only receives controls that form-level auto-fill left without
		// a value.
		List<Control> controlsList = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), levelAutoFillValues);
		defaultValueFormulasManager = new DefaultValueFormulasManager(controlsList, formValue);
		defaultValueFormulasManager.setKey(formValue.getKey());
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
		formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
		formulasManager.setKey(formValue.getKey());
		// This object is registered for all five recalculation callbacks, though only value and
		// default-value results are acted on.
		formulasManager.setListeners(this, this,
				this, this, this);
	}

	/**
	 * With no parent, the item is empty. If the parent's control is an AdvancedControl and this
	 * form's datasource action points to a different datasource than the parent item's, the item
	 * is an empty child of the parent item for that datasource. In every other case it is an empty
	 * item whose parent is set to the parent's item.
	 */
	private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
		DatasourceItem di = null;
		if (parentFormValue == null) {
			di = DatasourceItem.createEmpty();
		} else {
			Control parentControl = SnappiiApplication.getConfig().getControlById(parentFormValue.getParentControlId());
			if (parentControl instanceof AdvancedControl) {
				FormAction formAction = control.getDataSourceAction();
				if (formAction != null) {
					DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(formAction.getDataSourceId());
					// intValue unboxes the parent item's datasource id before it is compared with
					// the id of the action's datasource.
					if (dataSource != null && dataSource.getId() != parentFormValue.getDatasourceItem().getDataSourceId().intValue()) {
						di = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), dataSource.getId());
					}
				}
			}
			if (di == null) {
				di = DatasourceItem.createEmpty();
				di.setParentItem(parentFormValue.getDatasourceItem());
			}
		}
		return di;
	}

	private void startSubmission() {
		List<FormAction> formActions = SubmitUtils.getFormAction(control);
		Submitter submitter = new Submitter(context, control, formValue, 0, formActions);
		submitter.setSubmissionListener(new Submitter.SubmissionListener() {
			@Override
			public void onSubmissionStarted() {
			}

			@Override
			public void onSubmissionFinished() {
				if (invalidateListener != null) {
					// Inside the anonymous class, this refers to the SubmissionListener, not to
					// InvisibleSubmitListener, so that is what the listener receives.
					invalidateListener.invalidated(this);
				}
			}

			@Override
			public void doAfterSubmit() {

			}
		});
		submitter.submit();
	}

	@Override
	public void valueRecalculated(String calculatedControlId, String textValue) {
		Control c = controls.get(calculatedControlId);
		// Callbacks that arrive before execute has built formValue are ignored.
		if (formValue != null) {
			// The new value is built against the parent of the form's datasource item. It is
			// marked non-empty and written into both formValue and the manager's form value, so
			// later formulas see it.
			SValue value = SValueFactory.createControlValue(c, formValue.getDatasourceItem().getParentItem());
			value.setTextValue(textValue);
			value.setEmpty(false);
			formValue.addControlValue(value);
			formulasManager.getFormValue().addControlValue(value);
		}
	}

	@Override
	public void enableRecalculated(String controlId, boolean enabled) {

	}

	@Override
	public void defaultValueRecalculated(String controlId, String value) {
		// Default-value results are stored exactly like computed values.
		valueRecalculated(controlId, value);
	}

	@Override
	public void showRecalculated(String controlId, boolean show) {

	}

	@Override
	public void itemListValueRecalculated(String controlId, String formula, String value) {

	}

	public void setInvalidateListener(InvalidateListener invalidateListener) {
		this.invalidateListener = invalidateListener;
	}
}
