/*
 * Binds one datasource item into a list cell made of configured controls and runs the cell's
 * formulas. The constructor finds the overlay views, builds one SView per allowed control into the
 * cell layout (keyed by control id in views), copies both formula managers in a disabled state and
 * sizes the cell. setValues then fills the views from the item and collects their values in
 * formValue. performCalculations wires the recalculation listeners and runs default-value formulas
 * before control-value formulas, all sharing that formValue. setState shows or hides the
 * selection, edit and delete overlay, and clicks are forwarded to the inherited listener.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCellViewHolder extends CellViewHolder {
	
	/**
	 * Filled once during build, only for controls that pass the pre-create check, so lookups for
	 * any other control id return null and every caller checks for that.
	 */
	public Map<String, SView> views = new HashMap<String, SView>();

	/**
	 * Form value of the currently bound item, replaced on each setValues and shared by both
	 * formula managers and every CellViewSViewListener of this holder.
	 */
	public SFormValue formValue;

	/**
	 * This holder's own copy of the prototype, kept disabled until performCalculations binds a
	 * form value to it.
	 */
	public DefaultValueFormulasManager defaultValueFormulasManager;

	private ExpandableAbsoluteLayout cellLayout;
	
	/**
	 * Holds the selection checkbox and the edit and delete buttons that setState shows or hides.
	 */
	private OverlayItemView overlay;
	private CheckBox        overlayCheckbox;

	/**
	 * Item bound by the last setValues, used later for edit and delete permissions and re-attached
	 * to formValue on button clicks.
	 */
	private DatasourceItem item;
	private CellViewState state;

	private SViewFactory   viewFactory;
	private NewSnappiiRequestor requestor;
	private List<Control>  cellControls;
	private View           parentView;

	private static final String TAG = CustomCellViewHolder.class.getSimpleName();

	/**
	 * Order matters: findViews must run before build, which attaches listeners to the overlay and
	 * fills cellLayout, and setCellLayoutParams edits the layout params itemView already has.
	 */
	public CustomCellViewHolder(NewSnappiiRequestor requestor, SViewFactory viewFactory, List<Control> cellControls, CellViewBackgroundProvider backgroundProvider, ControlValueFormulasManager formulasManagerPrototype, DefaultValueFormulasManager defaultValueFormulasManagerPrototype, View parentView, View itemView, int cellViewWidth, int cellViewHeight) {
		super(backgroundProvider, itemView);
		this.viewFactory = viewFactory;
		this.requestor = requestor;
		this.cellControls = cellControls;
		this.parentView = parentView;
		findViews();
		build(formulasManagerPrototype, defaultValueFormulasManagerPrototype);
		setCellLayoutParams(cellViewWidth, cellViewHeight);
	}

	private void findViews() {
		overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
		
		// The checkbox is looked up inside the overlay, not in itemView.
		overlayCheckbox = (CheckBox) overlay.findViewById(R.id.checkbox);
		
		cellLayout = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.cell_layout);
	}

	/**
	 * Runs once per holder, so the same SViews are reused for every item this holder is bound to
	 * later.
	 */
	protected void build(ControlValueFormulasManager formulasManagerPrototype, DefaultValueFormulasManager defaultValueFormulasManagerPrototype) {
		// Perform building UI before first set layout.
		cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

		LayoutBuilder.buildLayout(cellControls, cellLayout, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
			@Override
			public void onBuildStarted() {

			}

			@Override
			public boolean onPreCreated(Control control) {
				// Controls rejected here are never created and get no entry in views.
				return FormPageAdapter.checkButtonOnAllowed(control);
			}

			@Override
			public void onViewCreated(Control control, SView view) {
				views.put(control.getControlId(), view);
			}

			@Override
			public void onBuildFinished() {

			}
		});

		// Each holder copies the shared prototypes so it has its own manager state, and both
		// copies stay disabled so nothing recalculates before a form value is bound.
		ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype);
		formulasManager.setEnabled(false);
		DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueFormulasManagerPrototype);
		defaultValueFormulasManager.setEnabled(false);

		this.formulasManager = formulasManager;
		this.defaultValueFormulasManager = defaultValueFormulasManager;

		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick(CustomCellViewHolder.this);
				}
			}
		});

		// Reports the checkbox state after the click has toggled it.
		overlayCheckbox.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(listener != null){
					listener.onCheckChanged(CustomCellViewHolder.this, overlayCheckbox.isChecked());
				}
			}
			
		});
		
		overlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Routing overlay clicks through performClick toggles the checkbox and runs its
				// listener above, so a tap anywhere on the overlay acts like a tap on the
				// checkbox.
				overlayCheckbox.performClick();
			}
		});

	}

	/**
	 * Non-positive sizes fall back to MATCH_PARENT for width and 80 for height, e.g. 0 by 0 gives
	 * MATCH_PARENT by 80. The existing params are edited in place.
	 */
	private void setCellLayoutParams(int cellViewWidth, int cellViewHeight) {
		int width;
		if (cellViewWidth > 0) {
			width = cellViewWidth;
		} else {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		int height = cellViewHeight > 0 ? cellViewHeight : 80;
		
		itemView.getLayoutParams().height = height;
		itemView.getLayoutParams().width = width;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setValues(SFormValue formValue, int position) {
		// The item is read first because both the background and the control values come from it.
		item = formValue.getDatasourceItem();

		Drawable background = backgroundProvider.getBackground(position, item);
		ViewUtils.setBackgroundDrawable(itemView, background);
		
		this.formValue = formValue;

		// Fill views.
		for(Control control : cellControls){
			// Get view for a control.
			SView view = views.get(control.getControlId());
			// In some cases there is no need to build a view.
			if (view != null) {
				// Create control value for Datasource items.
				SValue value = SValueFactory.createControlValue(control, item);

				// Check if the value is present.
				if(value == null) {
					// With no value the view is not updated for this item.
					Log.e(TAG, "Datasource value for " + control.getControlId() + " is null");
				} else {
					// Set value from Datasource item.
					view.setValue(value);
					// Storing the value in formValue lets formulas and button clicks see what the
					// cell shows.
					formValue.addControlValue(value);
				}

				// Buttons in the cell report their clicks to this holder's onSButtonClick.
				if (view instanceof SClickable) {
					((SClickable) view).setSButtonClickListener(this);
				}

				if (view instanceof SAddToFavoritesButtonView) {
					((SAddToFavoritesButtonView) view).setDatasourceItem(item);
				}

				// Store the item position as a tag.
				((View) view).setTag(-1, position);
				// Set SViewListener.
				view.setSViewListener(new CellViewSViewListener(this));
			}
		}

		// Refresh Refreshable views after values are set into views.
		for (SView sv : views.values()) {
			// Done in a second pass so refreshable views, such as server-filtered ones, see every
			// value of this item in formValue.
			if (sv instanceof Refreshable) {
				refreshRefreshableView(sv.getControlId(), (Refreshable) sv);
			}
		}
	}

	/**
	 * Needs setValues to have run first, since it binds formValue to both managers; every call
	 * replaces the listeners set by the previous one.
	 */
	@Override
	public void performCalculations() {
		formulasManager.setFormValue(formValue);
		formulasManager.setEnabled(true);

		// Refreshable views are refreshed instead of receiving the text. Other results are written
		// into formValue and fed back through onValueUpdated so formulas that depend on this
		// control are recalculated too.
		formulasManager.setValueRecalculatedListener(
				new ControlValueFormulasManager.OnValueRecalculatedListener() {
					@Override
					public void valueRecalculated(String controlId, String value) {
						SView view = views.get(controlId);
						if (view instanceof Refreshable) {
							refreshRefreshableView(controlId, (Refreshable) view);
						} else {
							SValue val = formValue.getValueByControlId(controlId);
							if (val == null) {
								// A control with no value yet gets a new one to hold the result.
								val = new SValue(controlId);
							}
							val.setTextValue(value);
							val.setEmpty(false);
							// Set new text value to control.
							if (view != null) {
								view.setValue(val);
							}
							formValue.addControlValue(val);
							formulasManager.onValueUpdated(val);
						}
					}
				});
		formulasManager.setEnableRecalculatedListener(
				new ControlValueFormulasManager.OnEnableRecalculatedListener() {
					@Override
					public void enableRecalculated(String controlId, boolean value) {
						// Results for controls without a view are ignored.
						SView view = views.get(controlId);
						if (view != null) {
							view.setEnabled(value);
						}
					}
				});
		formulasManager.setShowRecalculatedListener(
				new ControlValueFormulasManager.OnShowRecalculatedListener() {
					@Override
					public void showRecalculated(String controlId, boolean isVisible) {
						SView view = views.get(controlId);
						if (view != null) {
							view.setVisible(isVisible);
						}
					}
				});

		// Set listener for formula fields of SDataUploadInputView controls.
		formulasManager.setItemListValueRecalculatedListener(
				new ControlValueFormulasManager.OnItemListValueRecalculatedListener() {
					@Override
					public void itemListValueRecalculated(String controlId, String formula, String value) {
						SView view = views.get(controlId);
						// Only data upload inputs take item-list formula results; the formula is
						// mapped to its field id through the control's configuration.
						if (view instanceof SDataUploadInputView) {
							SDataUploadInputView dataUploadInputView = (SDataUploadInputView)view;
							FileUploadInput fileUploadInput =
									(FileUploadInput)SnappiiApplication.getConfig().getControlById(controlId);

							// Get the field id for the formula field.
							String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);
							dataUploadInputView.getValue().setFormulasFields(fieldId, value);
						}
					}
				});

		// Default values are computed first. Each result replaces the control's value and goes
		// through onValueUpdated while formulasManager is enabled, so defaults can trigger control
		// formulas.
		defaultValueFormulasManager.setFormValue(formValue);
		defaultValueFormulasManager.setEnabled(true);
		defaultValueFormulasManager.setDefaultValueRecalculatedListener(
				new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
					@Override
					public void defaultValueRecalculated(String controlId, String value) {
						SValue val = new SValue(controlId);
						val.setTextValue(value);

						SView view = views.get(controlId);

						// Set new text value to control.
						if (view != null) {
							view.setValue(val);
						}

						formValue.addControlValue(val);
						formulasManager.onValueUpdated(val);
						if (view instanceof Refreshable) {
							Refreshable refreshableView = (Refreshable) view;
							refreshableView.refresh();
						}
					}
				});
		defaultValueFormulasManager.recalculateAll();

		// All control formulas are then recalculated with the enabled flag switched off, and the
		// previous flag, true as set above, is restored afterwards.
		boolean isEnabled = formulasManager.isEnabled();
		formulasManager.setEnabled(false);
		formulasManager.recalculateAll();
		formulasManager.setEnabled(isEnabled);
	}

	/**
	 * For server-filtered controls the filter first receives replacement values taken from the
	 * current formValue, so the refresh uses this item's values.
	 */
	private void refreshRefreshableView(String controlId, Refreshable view) {
		Control control = SnappiiApplication.getConfig().getControlById(controlId);
		if (control instanceof ServerFilteredControl) {
			formulasManager.setFormValue(formValue);
			formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
			// DSCalculatedFieldView is refreshed with the formulas manager key.
			if (view instanceof DSCalculatedFieldView) {
				((DSCalculatedFieldView)view).refresh(formulasManager.getKey());
			} else {
				view.refresh();
			}
		} else {
			view.refresh();
		}
	}

	/**
	 * A null or NONE state hides the whole overlay. The checkbox state is set on every call
	 * because holders are reused for other items.
	 */
	@Override
	public void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions) {
		this.state = state;
		if (state != null && !state.equals(CellViewState.NONE)) {
			
			CheckBox checkbox = (CheckBox) overlay.findViewById(R.id.checkbox);
			if (state.isShowSelectionControl()) {
				checkbox.setChecked(isChecked);
				checkbox.setVisibility(View.VISIBLE);
			} else {
				checkbox.setVisibility(View.GONE);
			}
			overlay.setHighlight(state.isShowOverlay());

			View editButton = overlay.findViewById(R.id.edit_button);
			// The edit button needs both the item's edit permission and the state's edit flag; the
			// delete button below follows the same rule.
			if (editPermissions.isAllowItemEdit(item) && state.isShowEditControl()) {
				editButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onEditClick(CustomCellViewHolder.this);
						}
					}
				});
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.GONE);
			}

			View deleteButton = overlay.findViewById(R.id.delete_button);
			if (editPermissions.isAllowItemDelete(item) && state.isShowDeleteControl()) {
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onDeleteClick(CustomCellViewHolder.this);
						}
					}
				});
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
			
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.GONE);
		}
	}

	/**
	 * The bound item is re-attached to formValue before forwarding; an exception from that is only
	 * logged and the click is still forwarded. Always returns true.
	 */
	@Override
	public boolean onSButtonClick(SView view) {

		try {
			formValue.setDatasourceItem(item);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		if(listener != null) {
			listener.onSButtonClicked(this, formValue, view);
		}

		return true;
	}

	/**
	 * Holds the holder weakly so views keeping this listener do not keep the holder reachable;
	 * setValues makes a new listener for each view on each bind.
	 */
	private static class CellViewSViewListener implements SViewListener {

		private WeakReference<CustomCellViewHolder> viewHolderWeakReference;

		public CellViewSViewListener(CustomCellViewHolder viewHolder) {
			viewHolderWeakReference = new WeakReference<CustomCellViewHolder>(viewHolder);
		}

		@Override
		public boolean wantReceive() {
			return true;
		}

		@Override
		public void onValueChanged(SView view) {
			// Does nothing once the holder has been collected. Otherwise the new value goes into
			// the holder's formValue and to the formulas manager so dependent controls are
			// recalculated.
			if(viewHolderWeakReference.get() != null) {
				CustomCellViewHolder viewHolder = viewHolderWeakReference.get();
				SFormValue cellViewFormValue = viewHolder.formValue;
				SValue value = view.getValue();
				cellViewFormValue.addControlValue(value);

				// Recalculate form views after changed control (update formulas).
				viewHolder.formulasManager.onValueUpdated(value);
			}
		}
	}

}
