/*
 * Renders a configured form control as a FrameLayout, spread over one or more pages, and keeps one
 * SFormValue tree as the single record of every field. setValue() calls init(), which builds the
 * values, the two formula managers, the radio manager and the page adapter, all sharing that tree.
 * Pages are built later, so work that needs live views is queued in afterPageCreatedTasks and run
 * by onPageCreated(). User edits flow from child views through onValueChanged() into the tree and
 * the formula manager, which calls back into the *Recalculated methods. The needRecalculate flag
 * (read through wantReceive()) is switched off during page creation, clearing and resetting.
 * Submitting runs recalculate-on-submit, flushes lazy views, validates, checks limits and sign-in,
 * then hands off to Submitter or to the device-side reminder store.
 */
package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractItemsSetInput;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.database.orm.SaveFormValueRecord;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.service.alarms.SnappiiAlarmManager;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.snappii.ui.validation.FormValidator;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.CanSaveState;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.IViewPager;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SDrawView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SRadioInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.SinglePageViewPager;
import com.solrafen.snappii.ui.view.StateBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.filter.QueryUtils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import rx.functions.Action1;

/**
 * Implements the listener interfaces of its own formula managers, page adapter, list views and
 * child forms, so one instance receives the callbacks of everything it builds in init() and
 * onPageCreated(). It also implements SView itself, which is how a FormView can appear as a nested
 * field inside another FormView.
 */
public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener,
        DataSourceInvalidateListener,
        ActivityLifecycleListener,
        HasSerializableState,
        InvalidateListener,
        Refreshable,
        SViewListener,
        ViewLifecycleListener,
        FormPageAdapter.Listener,
        UserInputListener,
        BackButtonListener,
        CanSaveState,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener,
        ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener,
        ControlValueFormulasManager.OnValueRecalculatedListener,
        SButtonListener, SCanBeChanged, SView<SFormValue>, WaitActivityResult,
        SBaseListView.AdvancedListListener {
    private static final String TAG = FormView.class.getSimpleName();
    private AppMenuProvider appMenuProvider;
    private FormBehaviourConfig behaviourConfig;
    private Control control;
    /**
     * Set from the control in createView() and from the value in setValue(). It is the key under
     * which page, scroll and user-input flags are stored in a StateBundle.
     */
    private String controlId = "";
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private TextView fillingPercentView;
    /**
     * Set and cleared by the Submitter listener in startSubmit(). A submit requested while it is
     * true returns quietly inside the updateValue() callback of formSubmit().
     */
    private boolean formSubmissionInProgress;
    private ControlValueFormulasManager formulasManager;
    private SnappiiFrame frame;
    /**
     * Clones taken by saveInitialState(). Only a reset started by the user adds them back into the
     * form value.
     */
    private List<SValue> initialValues;
    private InvalidateListener invalidateListener;
    private NeedLoginListener needLoginListener;
    /**
     * False from the start of init() until the first onPageCreated() has finished. It decides
     * whether activity results and resume handling run at once or wait in afterPageCreatedTasks.
     */
    private boolean pageCreated;
    private FormPageAdapter pagerAdapter;
    /**
     * Controls grouped by page, as returned by the control's getPages(). getAllControls() also
     * uses this list as its lock.
     */
    private List<List<Control>> pages;
    private String parentControlId;
    private RadioInputManager radioInputManager;
    /**
     * Filled by collectRecalculateOnSubmitControls() with the ids of calculated fields flagged to
     * recalculate on submit. recalculateOnSubmit() reads it before every save or submit.
     */
    private List<String> recalculateOnSubmitControlIds;
    private NewSnappiiRequestor requestor;
    private SViewFactory sViewFactory;
    /**
     * Compared with 1 in formSave() and createControlValues(), and with 2 in prepareFormsToSave().
     * It is also passed to AutoFiller and Submitter and kept in State across activity restarts.
     */
    private int type;
    private UserInputListener userInputListener;
    private IViewPager viewPager;
    /**
     * The tree of all field values for this form. init() hands the same instance to the radio
     * manager, both formula managers and the page adapter, so an update made through any of them
     * is seen by all.
     */
    private SFormValue formValue = null;
    private boolean showFormFillingPercent = false;
    /**
     * Set by onUserInput() and cleared by formClear(), reset() and doAfterFormSubmit().
     * prepareFormsToSave() saves only forms where it is set.
     */
    private boolean hasUserInput = false;
    /**
     * Gate returned by wantReceive(). It is false while pages are built and while the form is
     * cleared or reset. recalculateFilledPercentage() runs only while it is true.
     */
    private boolean needRecalculate = false;
    /**
     * Work that needs the page views to exist. onPageCreated() runs each entry in insertion order
     * and removes it, so a task runs once.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();

    private OnChangeTitleListener changeTitleListener = null;
    /**
     * Datasource row chosen by AutoFiller in init(). createControlValues() fills fields from it,
     * and reset() replaces it only when loadDataSourceChanges() finds a newer row.
     */
    private DatasourceItem itemForAutoFill = null;

    /**
     * Ids of fields refreshed only by a select button or a calculate button. refreshViews() and
     * formClear() skip them, while refreshViews(List) and RefreshViewsTask refresh them on
     * purpose.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<>();
    private boolean isDestroyed = false;

    /**
     * Leaves every field unset. createView() and then setValue() must run before any method that
     * touches pages, the adapter or the managers.
     */
    public FormView(Context context) {
        super(context);
    }

    /**
     * Sets only the control, its id and frame. Nothing is rendered until setValue() runs init(),
     * which also looks the control up again by the value's id.
     */
    public static FormView createView(Context context, Control control) {
        FormView view = new FormView(context);
        view.control = control;
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        return view;
    }

    /**
     * Load all form data from database.
     */
    public void loadFormDataFromDatabase() {
        // A container stores its data under the wrapped control's id, because
        // storeFormDataToDatabase() and resetSavedData() key records the same way. Loading must
        // use that id too, or no record is found.
        Control controlToLoad;
        if (control.isControlContainer()) {
            controlToLoad = control.getWrappedControl();
        } else {
            controlToLoad = control;
        }

        loadFormDataFromDatabase(controlToLoad, formValue);
        // The radio manager is told to recompute after the saved values are merged, so radio
        // groups match what was loaded.
        radioInputManager.updateValues();

        // Load building blocks data from database too.
        for (SValue value : formValue.getValues()) {
            Control control = SnappiiApplication.getConfig().getControlById(value.getControlId());

            if (value instanceof SFormValue && control instanceof UniversalForm && ((UniversalForm) control).getActions() != null && ((UniversalForm) control).getActions().isEmpty()) {
                loadFormDataFromDatabase(control, (SFormValue) value);
            }
        }
    }

    @Override
    public void defaultValueRecalculated(final String controlId, final String value) {
        SValue updatedValue = formValue.getValueByControlId(controlId);
        if (updatedValue.isDefault() == null || updatedValue.isDefault()) {
            updatedValue.setDefault(true);
            valueRecalculated(controlId, value);
        }
    }

    @Override
    public void valueRecalculated(final String updatedControlId, final String value) {
        Log.d(TAG, "value recalculated " + updatedControlId + "   " + value);
        SValue updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue != null) {
            updatedValue.setEmpty(StringUtils.isEmpty(value));
            updatedValue.setTextValue(value);
        }
        if (pagerAdapter != null) {
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            boolean updatedFieldIsVisible = false;
            for (SView visibleView : visibleViews) {
                String viewControlId = visibleView.getControlId();
                if (viewControlId.equals(updatedControlId)) {
                    // Refreshable views, other than DSCalculatedFieldView, reload through
                    // forceRefreshView() rather than taking the value directly.
                    if (visibleView instanceof Refreshable && !(visibleView instanceof DSCalculatedFieldView)) {
                        forceRefreshView(visibleView);
                    } else {
                        visibleView.setValue(updatedValue);
                    }
                    // Propagation below is skipped only when the field's view is visible and
                    // recalculation is switched on.
                    updatedFieldIsVisible = wantReceive();
                    break;
                }
            }

            if (!updatedFieldIsVisible && updatedValue != null) {
                formValue.addControlValue(updatedValue);
                formulasManager.onValueUpdated(updatedValue);
            }
        }
    }

    /**
     * Updates the where clauses of invisible table selection controls.
     */
    private void updateInvisibleTableSelectionWhereClause() {
        for (Control updatedControl : getAllControls()) {
            if (updatedControl instanceof TableSelectionControl) {
                TableSelectionControl tableSelectionControl = (TableSelectionControl) updatedControl;
                if (tableSelectionControl.getControlType() == ControlType.INVISIBLE) {
                    SValue value = formValue.getValueByControlId(updatedControl.getControlId());
                    if (value != null) {
                        String key = formulasManager.getKey();
                        SelectDataQuery query = QueryUtils.createQueryForControl(tableSelectionControl, key);

                        try {
                            // The cast assumes any value of a table selection control is an
                            // STableSelectionValue. A JSONException from formatting the clause is
                            // logged and leaves the old clause in place.
                            STableSelectionValue tableSelectionValue = (STableSelectionValue) value;
                            if (tableSelectionControl.getServerSearchOptions().isFilterReady(key)) {
                                String whereClause = query.formatWhereClauses().toString();
                                tableSelectionValue.setWhereClouse(whereClause);
                            } else {
                                tableSelectionValue.setWhereClouse(null);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void enableRecalculated(final String controlId, final boolean isEnable) {
        boolean viewIsVisible;
        SValue changedValue = formValue.getValueByControlId(controlId);
        if (changedValue != null) {
            viewIsVisible = true;
            for (SView view : pagerAdapter.getVisibleViews()) {
                if (controlId.equals(view.getControlId())) {
                    setNeedRecalculate(false);
                    view.setEnabled(isEnable);
                    viewIsVisible = view.isVisible();
                    // Sets the gate to true afterwards, whatever it was before this call.
                    setNeedRecalculate(true);
                    break;
                }
            }

            changedValue.setEnabled(isEnable && viewIsVisible);
        } else {
            for (SView view : pagerAdapter.getVisibleViews()) {
                if (controlId.equals(view.getControlId())) {
                    view.setEnabled(isEnable);
                    break;
                }
            }
        }
    }

    private void setNeedRecalculate(boolean needRecalculate) {
        this.needRecalculate = needRecalculate;
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        SView controlView = null;
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            if (controlId.equals(view.getControlId())) {
                view.setVisible(isVisible);
                controlView = view;
                break;
            }
        }

        boolean isViewEnabled = controlView == null || controlView.isEnabled();

        Control recalculatedControl = SnappiiApplication.getConfig().getControlById(controlId);
        if (recalculatedControl instanceof FormInput) {
            SValue value = formValue.getValueByControlId(controlId);
            if (value != null) {
                value.setEnabled(isVisible && isViewEnabled);
            }
        }

        if (recalculatedControl instanceof RadioInput) {
            radioInputManager.showRecalculated(((RadioInput) recalculatedControl).getGroupId(), visibleViews);
        }

        refreshFormLayout();
    }

    @Override
    public void itemListValueRecalculated(final String updatedControlId, String formula, String value) {
        // update the formula fields of a visible SDataUploadInputView
        SValue updatedValue = formValue.getValueByControlId(updatedControlId);
        if (updatedValue != null && !updatedValue.isEmpty()) {
            for (SView visibleView : pagerAdapter.getVisibleViews()) {
                if (updatedControlId.equals(visibleView.getControlId()) && visibleView instanceof SDataUploadInputView) {
                    // find model value for recalculated FormulasField
                    FileUploadInput fileUploadInput = (FileUploadInput) SnappiiApplication.getConfig().getControlById(updatedControlId);
                    String fieldId = fileUploadInput.getFieldIdByFormulaField(formula);

                    SDataUploadValue dataUploadValue = (SDataUploadValue) updatedValue;
                    dataUploadValue.setFormulasFields(fieldId, value);
                }
            }
        }
    }

    /**
     * Asks the first child of the current page's NestedScrollView to lay out again, so fields
     * shown or hidden by formulas change the scroll height. Any exception, for example when the
     * page view is not yet available, is logged and ignored.
     */
    private void refreshFormLayout() {
        int currentItem = viewPager.getCurrentPage();
        try {
            View childView = viewPager.getPageView(currentItem);
            if (childView instanceof NestedScrollView) {
                NestedScrollView scrollView = (NestedScrollView) childView;
                if (scrollView.getChildCount() > 0) {
                    scrollView.getChildAt(0).requestLayout();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends {@link com.solrafen.snappii.ui.view.SBundle} to every
     * {@link android.view.View} that implements {@link com.solrafen.snappii.ui.view.WaitActivityResult}
     * interface.
     *
     * @param values Collection of {@link com.solrafen.snappii.ui.view.SBundle} instances.
     */
    public void sendActivityResults(final Collection<SBundle> values) {
        // Before the first page exists there are no views to receive results, so they are wrapped
        // in an ActivityResultsTask and delivered by onPageCreated().
        if (pageCreated) {
            applyActivityResults(values);
        } else {
            Runnable runnable = new ActivityResultsTask(values);
            afterPageCreatedTasks.add(runnable);
        }
    }

    /**
     * Refreshes every visible Refreshable view except those in manualRefreshedControlIds, which
     * wait for their own button. refresh() and onPageCreated() both use this method.
     */
    public void refreshViews() {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();

        for (SView view : visibleViews) {
            if (view instanceof Refreshable && !manualRefreshedControlIds.contains(view.getControlId())) {
                refreshView(view);
            }
        }
    }

    /**
     * Unlike refreshViews(), refreshes the listed views even when they are manual-refresh ones. A
     * null or empty list does nothing.
     */
    public void refreshViews(List<String> viewsIdList) {
        if (viewsIdList == null || viewsIdList.isEmpty())
            return;

        List<SView> visibleViews = pagerAdapter.getVisibleViews();

        for (SView view : visibleViews) {
            if (viewsIdList.contains(view.getControlId())) {
                forceRefreshView(view);
            }
        }
    }

    /**
     * A nested FormView is reset with initiatedByUser false, which reloads its values from its
     * datasource. A DSCalculatedFieldView runs its own refresh(); everything else goes through
     * refreshView().
     */
    private void forceRefreshView(SView view) {
        if (view instanceof FormView) {
            ((FormView) view).reset(false);
        } else if (view instanceof DSCalculatedFieldView) {
            ((DSCalculatedFieldView) view).refresh();
        } else {
            refreshView(view);
        }
    }

    /**
     * DSCalculatedFieldView is excluded here and only logged, so it is refreshed only through
     * forceRefreshView().
     */
    private void refreshView(SView view) {
        if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
            ((Refreshable) view).refresh();
        } else {
            Log.e(TAG, "View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Order matters: recalculate-on-submit fields run first, lazy views are then flushed into
     * formValue, and only then is the result acted on. A table input must validate before it
     * closes with result true; a table selection closes at once; type 1, advanced and list
     * controls run a full submit; a PDF form deletes its saved draft and closes. Other control
     * kinds do nothing here.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        final Control control = getControl();
                        if ((control instanceof AbstractTableInput)) {
                            ValidationResult validationResult = formValidate();
                            if (validationResult.getStatus() == ValidationResult.STATUS_OK) {
                                saveInputHistory();
                                goBack(true);
                            } else {
                                showValidationError(validationResult);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            goBack(true);
                        } else if (getType() == 1
                                || getControl() instanceof AdvancedControl
                                || getControl() instanceof AbstractListInput) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            resetSavedData();
                            goBack(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the form and returns its value to the form manager.
     *
     * @param result result passed to the form manager
     */
    public void goBack(final boolean result) {
        // Hides the keyboard and clears the server filter values of every control in the form
        // before closing.
        keyboardHide();
        clearFilters();
        if (getContext() instanceof SettingsActivity) {
            // The settings screen shows its form in a container of its own: it closes there, as Back closes it.
            ((SettingsActivity) getContext()).onBackPressed();
            return;
        }
        // On other screens a payment control drops the cards it holds. The drawing view may then
        // keep the back press for itself; otherwise the values are flushed and the form manager
        // pops this form with its value and result.
        Control control = getControl();
        if (control instanceof PaymentControl) {
            ((PaymentControl) control).clearUserCards();
        }

        if (!processBackForDrawButton(control)) {
            updateValue(new Runnable() {
                @Override
                public void run() {
                    SnappiiApplication.getFormManager().popForm(formValue, result);
                }
            });
        }
    }

    /**
     * Only a container that wraps a DrawingButton is checked, and the drawing view is taken to be
     * the first visible view. The method returns true when that view consumed the back press.
     */
    private boolean processBackForDrawButton(Control control) {
        boolean processed = false;
        if (control.isControlContainer()) {
            Control wrappedControl = control.getWrappedControl();
            if (wrappedControl instanceof DrawingButton) {
                SDrawView drawView = (SDrawView) pagerAdapter.getVisibleViews().get(0);
                if (drawView.onBackButtonPressed()) {
                    processed = true;
                }
            }
        }

        return processed;
    }

    @Override
    public boolean onBackButtonPressed() {
        // Lets a view on the current page consume the back press before the caller closes the
        // form.
        return dispatchBackEventToChildren();
    }

    /**
     * Passes the 'back' button event to the views on the current page.
     *
     * @return if event was handled
     */
    private boolean dispatchBackEventToChildren() {
        // Stops at the first view on the current page that reports the event handled. Views on
        // other pages are not asked.
        boolean isProcessed = false;
        List<SView> views = pagerAdapter.getViewsOnPage(viewPager.getCurrentPage());
        for (SView view : views) {
            if (view instanceof BackButtonListener) {
                isProcessed = ((BackButtonListener) view).onBackButtonPressed();
                if (isProcessed) {
                    break;
                }
            }
        }

        return isProcessed;
    }

    /**
     * Resets the filter values held on the control configurations. clearServerFilteredControls()
     * clears the matching views separately.
     */
    private void clearFilters() {
        for (Control button : getAllControls()) {
            if (button instanceof ServerFilteredControl) {
                ((ServerFilteredControl) button).clearFilterValues();
            }
        }
    }

    private void clearServerFilteredControls() {
        // Picks the controls that implement ServerFilteredControl and clears each visible view of
        // them that supports clearing. Controls with no visible view are skipped.
        FluentIterable<ServerFilteredControl> serverFilteredControls = FluentIterable.from(getAllControls()).filter(ServerFilteredControl.class);

        for (ServerFilteredControl control : serverFilteredControls) {
            SView sView = findViewByControlId(((Control) control).getControlId());
            if (sView != null && sView instanceof SCanBeCleared) {
                SCanBeCleared canBeCleared = (SCanBeCleared) sView;
                canBeCleared.clear();
            }
        }
    }

    /**
     * Saves ALL form fields to database.
     */
    public void saveFormData(final Executor executor, boolean hasForcedSaving) {
        // When nothing needs saving, the executor runs at once. With forced saving the user is
        // asked first; otherwise the forms are saved without asking.
        final List<FormView> formsToSave = prepareFormsToSave();

        if (formsToSave.isEmpty()) {
            executor.execute();
        } else if (hasForcedSaving) {
            //ask what to save
            showSaveDialog(executor, formsToSave);
        } else {
            saveFormView(executor, formsToSave);
        }
    }

    /**
     * The current form qualifies when it has user input, is a UniversalForm, and its type is not 2
     * unless it is a PDF form control. PDF viewer values are copied into formValue, and any user
     * input then makes the current form qualify. Example: a type 2 UniversalForm with input fails
     * the first test, but a visible PdfViewer sets the flag back to true.
     */
    private List<FormView> prepareFormsToSave() {
        Control realFormControl;
        if (this.control.isControlContainer()) {
            realFormControl = this.control.getWrappedControl();
        } else {
            realFormControl = this.control;
        }

        boolean needSaveCurrentForm = hasUserInput() && realFormControl instanceof UniversalForm;
        needSaveCurrentForm = needSaveCurrentForm && (this.getType() != 2 || realFormControl instanceof PdfFormControl);
        final List<FormView> formsToSave = new ArrayList<>();

        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof PdfViewer) {
                final SPdfFormValue pdfFormValue = ((PdfViewer) view).getValue();
                if (hasUserInput()) {
                    needSaveCurrentForm = true;
                }
                formValue.addControlValue(pdfFormValue);
            }

            // Nested forms are added only when they have input and their control has a non-empty
            // action list. The current form, when saved, is put first.
            if (view instanceof FormView && ((FormView) view).hasUserInput()) {
                UniversalForm formViewControl = (UniversalForm) SnappiiApplication.getConfig().getControlById(view.getControlId());
                if (formViewControl.getActions() != null && !formViewControl.getActions().isEmpty()) {
                    formsToSave.add((FormView) view);
                }
            }
        }
        if (needSaveCurrentForm) {
            formsToSave.add(0, this);
        }

        return formsToSave;
    }

    /**
     * "No" continues without saving. "Yes" saves and then continues. "Cancel" only closes the
     * dialog, so the executor never runs and the pending action is dropped.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> formsToSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
                .setCancelable(false)
                .setNegativeButton(Utils.getLocalString("noButton", "No"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                executor.execute();
                            }
                        })
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                saveFormView(executor, formsToSave);
                            }

                        })
                .setNeutralButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores every listed form. When the behaviour config asks to save on back, formSave() runs
     * instead of the executor, so the executor is not called in that branch.
     */
    private void saveFormView(final Executor executor, final List<FormView> formsToSave) {
        for (FormView formView : formsToSave) {
            formView.storeFormDataToDatabase();
        }

        if (behaviourConfig.needSaveByBack) {
            formSave();
        } else {
            executor.execute();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Delete all current form data from database.
     */
    public void resetSavedData() {
        // Deletes the record found by the same key pair that store and load use: the wrapped form
        // id and the datasource item key. A SQLException is logged; the helper is closed in every
        // case.
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
            String formId = (control.isControlContainer() ? control.getWrappedControl() : control).getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
            SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
            helper.delete(record);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    /**
     * Store form data to database.
     */
    public void storeFormDataToDatabase() {
        // Builds a fresh SFormValue under the wrapped control's id that holds only FormInput and
        // PdfFormControl values, so buttons and other display controls are not saved. A failure on
        // one value is logged and that value is skipped.
        SaveFormValueRecord record = new SaveFormValueRecord();
        Control control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        Control controlToSave;
        if (control.isControlContainer()) {
            controlToSave = control.getWrappedControl();
        } else {
            controlToSave = control;
        }

        SFormValue saveFormValue = new SFormValue(controlToSave.getControlId());
        for (SValue value : formValue.getValues()) {
            try {
                Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
                if (button instanceof FormInput || button instanceof PdfFormControl) {
                    saveFormValue.addControlValue(value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Save form value", e);
            }
        }

        // The record is keyed by form id plus the datasource item key, so the same form opened for
        // different rows keeps separate drafts.
        String formId = saveFormValue.getControlId();
        String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);

        record.setFormId(formId);
        record.setDataSourceItemPrimaryKey(datasourceItemPrimaryKey);
        record.setFormValue(saveFormValue);

        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            helper.save(record);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    public Control getControl() {
        return control;
    }

    public void formSubmit() {
        // Takes the actions for the current control from SubmitUtils and runs the full submit with
        // them.
        List<FormAction> formAction = SubmitUtils.getFormAction(getControl());
        formSubmit(formAction);
    }

    /**
     * Hides the keyboard, then recalculates and flushes values before any check, so validation and
     * submission see the final field contents.
     */
    public void formSubmit(List<FormAction> formAction) {
        keyboardHide();

        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        // A submission already running makes this request end here.
                        if (formSubmissionInProgress) {
                            return;
                        }
                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                        // When registration is enforced and a month or year subscription is
                        // purchased, a signed-out user on any form other than the login form is
                        // sent to the login listener, and the submit stops.
                        if (!(getControl() instanceof LoginControl)
                                && purchaseConfig != null && purchaseConfig.isEnforceRegistration()
                                && (PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased())) {
                            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                            if (userInfo.equals(UserLoginInfo.EMPTY_USER)) {
                                if (needLoginListener != null) {
                                    needLoginListener.needLogin();
                                }

                                return;
                            }
                        }

                        // Validation covers every FormInput on all pages. A failure shows its
                        // message, moves to the field and stops.
                        ValidationResult validationResult = formValidate();
                        if (validationResult.getStatus() == ValidationResult.STATUS_OK) {
                            // checkFreeFormSubmissionLimit() counts the submission as used when it
                            // passes, before the submission has actually been attempted.
                            if (!checkFreeFormSubmissionLimit(getControl())) {
                                showSubscriptionDialog();
                            } else {
                                // isLoginOrSignUpAction() is true only while offline, so this
                                // branch just tells the user there is no connection.
                                if (isLoginOrSignUpAction(getControl())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                                            .setCancelable(false)
                                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();

                                } else {
                                    // send oAuth request
                                    final int datasourceId = OAuthHelper.getOAuthDatasourceId(control);
                                    // When the form's datasource needs OAuth registration, the
                                    // server is asked first while a full-screen progress dialog is
                                    // shown. Only the exact reply "True" starts the submit; any
                                    // other reply opens the OAuth flow. An error or no connection
                                    // shows a toast and nothing is submitted.
                                    if (OAuthHelper.needRegistrationOAuth(datasourceId)) {
                                        if (Utils.isConnected()) {
                                            // The cast assumes this view lives in an Activity.
                                            final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());
                                            requestor.verifyOAuth(datasourceId, new AsyncHandler<String>() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    progressDialog.dismiss();
                                                    if (result.equals("True")) {
                                                        //start Submit
                                                        startSubmit(formAction);
                                                    } else {
                                                        //start oAuth activity for registration code
                                                        startOAuth(datasourceId);
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            // app has no connection
                                            Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection", "No internet connection"), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // No OAuth registration is needed, so the submit starts
                                        // directly.
                                        startSubmit(formAction);
                                    }
                                }
                            }
                        } else {
                            showValidationError(validationResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * With controls to recalculate, afterRecalculate runs from the manager's calculationFinished
     * callback. With none, it runs at once on the calling thread. A null callback is allowed in
     * both cases.
     */
    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        if (!recalculateOnSubmitControlIds.isEmpty()) {
            Log.v(TAG, "Recalculate on submit started");
            formulasManager.recalculateControls(recalculateOnSubmitControlIds, new FormulasManagerBase.CalculationListener() {
                @Override
                public void calculationFinished(FormulasManagerBase.Calculation calculation, String value) {
                    if (afterRecalculate != null) {
                        afterRecalculate.run();
                    }
                }
            });
        } else {
            Log.v(TAG, "Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
        }
    }

    private void startSubmit(List<FormAction> formActions) {
        // A reminders form is not sent: it becomes a scheduled alarm and the after-submit handling
        // runs. A SQLException is logged and then the after-submit step is skipped.
        if (SnappiiAlarmManager.REMINDERS_FORM.equals(getControl().getControlTypeConfig())) {
            // A reminders form is saved on the device as a scheduled reminder, not sent.
            try {
                SnappiiAlarmManager.addAlarm(getContext(), getControl(), formValue);
                doAfterFormSubmit();
            } catch (SQLException e) {
                Log.e(TAG, "Can't store the reminder", e);
            }
            return;
        }
        // Submitter gets the control, values, form type and actions. Its listener keeps
        // formSubmissionInProgress in step and skips the after-submit work if this view has been
        // destroyed in the meantime.
        Submitter submitter = new Submitter(getContext(), getControl(), formValue, getType(), formActions);
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                formSubmissionInProgress = true;
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
            }

            @Override
            public void doAfterSubmit() {
                if (!isDestroyed()) {
                    doAfterFormSubmit();
                }
            }
        });
        submitter.submit();
    }

    private void startOAuth(int datasourceId) {
        // A successful OAuth result needs no handling here; an error shows its message in a toast.
        OAuthHelper.startOAuth(requestor, datasourceId, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns recalculation off while fields are emptied, so the changes made below do not start
     * formula runs one by one.
     */
    public void formClear(boolean initiatedByUser) {
        setNeedRecalculate(false);
        Log.d(TAG, "Clear form");
        keyboardHide();
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        // Radio inputs on the visible views and every FormInput get a new empty value, marked not
        // default. Because defaultValueRecalculated() skips values whose flag is false, default
        // formulas do not refill cleared fields.
        List<Control> controlsToClear = radioInputManager.getAllRadioInputs(visibleViews);

        List<FormInput> allFormInputs = getAllFormInputs();
        controlsToClear.addAll(allFormInputs);
        createEmptyValues(controlsToClear);
        // Filters are cleared on both the configuration and the views, and linked table selection
        // values are emptied.
        clearFilters();
        clearServerFilteredControls();
        for (List<Control> page : pages) {
            for (Control button : page) {
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    SValue sValue = formValue.getValueByControlId(button.getControlId());
                    if (sValue instanceof STableInputValue) {
                        ((STableInputValue) sValue).clear();
                    }
                }
            }
        }

        // Each visible view takes its new value, enabled only when the view is enabled and
        // visible. PDF viewers clear themselves, nested forms are cleared recursively, and other
        // refreshable views reload unless they are manual-refresh ones.
        for (SView visibleView : visibleViews) {
            String controlId;
            if (visibleView instanceof PdfViewer) {
                ((PdfViewer) visibleView).clear(initiatedByUser);
            } else {
                controlId = visibleView.getControlId();
                SValue newValue = formValue.getValueByControlId(controlId);
                if (newValue != null) {
                    newValue.setEnabled(visibleView.isEnabled() && visibleView.isVisible());
                    visibleView.setValue(newValue);
                }


                if (visibleView instanceof Refreshable) {
                    if (visibleView instanceof FormView) {
                        ((FormView) visibleView).formClear(initiatedByUser);
                    } else if (!manualRefreshedControlIds.contains(visibleView.getControlId())) {
                        refreshView(visibleView);
                    }
                }
            }
        }

        // Listeners are attached again before the full recalculation, so its results reach this
        // view. Then the gate is turned back on, the layout and filling percent are updated, and
        // input history is loaded.
        formulasManager.setListeners(this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);
        refreshFormLayout();
        recalculateFilledPercentage();

        loadInputHistory();
        // Cleared last, after all the changes made by the program above.
        hasUserInput = false;
    }

    @Override
    public void onPageCreationStarted(FormPageAdapter pageAdapter, int position) {
        setNeedRecalculate(false);
    }

    @Override
    public void onPageCreated(FormPageAdapter pageAdapter, int position, View pageView) {
        // Views that were just created are refreshed, then each is wired to this form: as its
        // SView listener, advanced-list listener, user-input listener, and, for a nested
        // UniversalForm, as the source of its behaviour config.
        keyboardHide();
        refreshViews();
        List<SView> allVisibleViews = pageAdapter.getVisibleViews();
        List<SView> createdViews = pageAdapter.getViewsOnPage(position);
        for (final SView view : createdViews) {
            view.setSViewListener(this);
            if (view instanceof SBaseListView) {
                ((SBaseListView) view).setListener(this);

            }
            if (view instanceof FormView && ((FormView) view).getControl() instanceof UniversalForm) {
                ((FormView) view).setBehaviourConfig(getBehaviourConfig());

            }
            if (view instanceof SCanBeChanged) {
                ((SCanBeChanged) view).setUserInputListener(this);
            }
        }

        // Radio group values are recomputed over the new views, and the layout is requested before
        // queued tasks run, so tasks that scroll see the measured page.
        radioInputManager.updateGroupsValue();
        Log.d(TAG, "requestLayout before afterPageCreatedTasks ");
        refreshFormLayout();


        // Runs every queued task once, in the order it was added, and removes it. Restored state,
        // loaded state, activity results and behaviour tasks all wait here for the views to exist.
        for (Iterator<Runnable> iterator = afterPageCreatedTasks.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            runnable.run();
            iterator.remove();
        }

        // Controls on the created page are recalculated when set to auto. All other controls are
        // recalculated for their values only, so fields with no view still hold current results.
        if (!pages.isEmpty()) {
            final List<Control> controlsOnPage = pages.get(position);
            formulasManager.recalculateControlIfAuto(controlsOnPage);
            Collection<Control> controlsNotInPage = Collections2.filter(getAllControls(), new Predicate<Control>() {
                @Override
                public boolean apply(Control input) {
                    return !controlsOnPage.contains(input);
                }
            });
            formulasManager.recalculateControls(controlsNotInPage, FormulasManagerBase.CalculationGoal.VALUE);
        }

        // Nested forms report data changes to this form through invalidated(), then apply their
        // own behaviour config, which may queue work of their own.
        for (SView sView : createdViews) {
            if (sView instanceof SAdvancedListView) {
                ((SAdvancedListView) sView).setInvalidateListener(this);
            } else if (sView instanceof FormView) {
                FormView childFormView = (FormView) sView;
                childFormView.setInvalidateListener(this);
                childFormView.performBehaviour();
            }
        }

        // Share buttons are re-enabled or disabled, the soft-keyboard mode is set for the shown
        // page, and the form is marked created before the gate opens and the filling percent is
        // computed.
        checkAndDisableSharingButtons(allVisibleViews);

        setKeyboardType();
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    /**
     * Links each visible view's value to this form's value as its parent and pushes it to the
     * view. Views without a value are left untouched.
     */
    private void updateViews() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            SValue sValue = formValue.getValueByControlId(view.getControlId());
            if (sValue != null) {
                sValue.setParentValue(formValue);
                view.setValue(sValue);
            }
        }
    }

    /**
     * Stores clones, so later edits to live values do not alter the snapshot used by a
     * user-started reset().
     */
    private void saveInitialState() {
        initialValues = new ArrayList<>();
        for (SValue sValue : formValue.getValues()) {
            initialValues.add(sValue.clone(sValue.getControlId()));
        }
    }

    @Override
    public void onValueChanged(SView view) {
        Log.d(TAG, "logging onValueChanged()");

        SValue value;
        if (view instanceof SRadioInputView) {
            value = radioInputManager.onValueUpdated((SRadioInputValue) view.getValue(), pagerAdapter.getVisibleViews());
        } else {
            value = view.getValue();
        }

        if (!wantReceive()) {
            formulasManager.onValueUpdated(value);
        }
        // The focused view is found before the updates and asked for focus again at the end, so
        // focus stays where the user was typing.
        View focusedControl = findFocus();
        if (value != null) {
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            // The value is stored in the form, formulas depending on it are notified, share
            // buttons are rechecked, child multiple-choice lists are refreshed and the filling
            // percent is recomputed.
            formValue.addControlValue(value);
            formulasManager.onValueUpdated(value);

            checkAndDisableSharingButtons(visibleViews);
            if (view instanceof SMultiChoiceView) {
                final MultipleChoiceList multichoice = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(view.getControlId());
                updateChildMultichoice(multichoice);
            }
            recalculateFilledPercentage();
            // A table selection made inside an ordinary form is handled as a result returned from
            // the selection screen: it is wrapped in a FormResult for onFormResult(), and the
            // views are then updated from the changed values.
            if (value instanceof STableSelectionValue && !TableSelectionControl.isTableSelectionControl(getControl())) {
                // A selection made in the form is taken as one returned by its own screen.
                FormResult selection = new FormResult();
                selection.resultNavigationAction = FormManager.NavigationAction.ENTER_TABLE_SELECTION;
                selection.resultValue = new SFormValue(getControlId());
                selection.resultValue.addControlValue(value);
                onFormResult(selection);
                updateViews();
            }

            if (focusedControl != null) {
                focusedControl.requestFocus();
            }
        }
    }

    /**
     * Only share buttons not limited to predefined content are affected. Their visible
     * SCustomButtonView is enabled exactly when at least one field with sharing enabled has a
     * value.
     */
    private void checkAndDisableSharingButtons(List<SView> visibleViews) {
        for (Control button : getAllControls()) {
            if (button instanceof ShareButton) {
                if (((ShareButton) button).isSharePredefinedOnly()) {
                    continue;
                }
                for (SView visibleView : visibleViews) {
                    String controlId = visibleView.getControlId();
                    if (controlId.equals(button.getControlId())) {
                        if (visibleView instanceof SCustomButtonView) {
                            SCustomButtonView shareButtonView = (SCustomButtonView) visibleView;
                            shareButtonView.setEnabled(!isShareFormEmpty());
                        }
                    }
                }
            }
        }
    }

    public void updateValue(Runnable callback) {
        // Invisible table selections get their current where clause first, then LazyViewsProcessor
        // writes pending view contents into formValue. Callers put follow-up work in the callback,
        // since it runs when that processing finishes.
        updateInvisibleTableSelectionWhereClause();

        LazyViewsProcessor.process(pagerAdapter.getVisibleViews(), formValue, callback);
    }

    private List<Control> getAllControls() {
        // Returns a new flat list of all controls in page order, built while holding the lock on
        // pages.
        synchronized (pages) {
            List<Control> allControls = new ArrayList<>();
            for (List<Control> page : pages) {
                allControls.addAll(page);
            }
            return allControls;
        }
    }

    /**
     * Returns true when no sharing-enabled control has a value, which includes a form where no
     * control has sharing enabled.
     */
    private boolean isShareFormEmpty() {
        boolean result = true;
        for (Control control : getAllControls()) {
            String controlId = control.getControlId();
            if (!control.isSharingEnabled()) {
                continue;
            }
            SValue value = formValue.getValueByControlId(controlId);
            if (!value.isEmpty()) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Child lists are those whose database options name the changed list as their parent input.
     * Each child's visible view is refreshed so its options follow the new parent choice.
     */
    private void updateChildMultichoice(MultipleChoiceList multichoice) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        List<MultipleChoiceList> childMultichoicesList = new ArrayList<>();
        for (Control button : getAllControls()) {
            if (button instanceof MultipleChoiceList) {
                MultipleChoiceList curMultichoice = (MultipleChoiceList) button;
                if (curMultichoice.getDbOptions() != null &&
                        multichoice.getControlId().equals(
                                curMultichoice.getDbOptions().getParentMultipleInputId())) {
                    childMultichoicesList.add(curMultichoice);
                }

            }
        }

        for (MultipleChoiceList childList : childMultichoicesList) {
            for (SView curView : visibleViews) {
                if (curView.getControlId().equals(childList.getControlId())) {
                    SMultiChoiceView childView = (SMultiChoiceView) curView;
                    childView.refresh();
                }
            }
        }
    }


    private void recalculateFilledPercentage() {
        // Runs only when the form shows a filling percent and recalculation is open. The
        // FormFillingPercent task computes it from all controls and values and writes it to
        // fillingPercentView.
        if (showFormFillingPercent && needRecalculate) {
            FormFillingPercent task = new FormFillingPercent(getAllControls(), formValue, fillingPercentView);
            task.execute();
        }
    }

    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(SBaseListView listView, String query) {
        keyboardHide();
    }

    public void keyboardHide() {
        // Hides the soft keyboard using this view's window token.
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    private void destroy() {
        // Runs once. It stops datasource notices, destroys the requestor, destroys nested forms,
        // and detaches the formula listeners, so later formula results no longer reach this view.
        if (!isDestroyed) {
            isDestroyed = true;

            DataSourceManager.getInstance().unregisterInvalidateListener(this);
            requestor.destroy();
            requestor = null;
            List<SView> visibleViews = pagerAdapter.getVisibleViews();
            for (SView visibleView : visibleViews) {
                if (visibleView instanceof FormView) {
                    ((FormView) visibleView).destroy();
                }
            }
            formulasManager.setListeners(null, null, null, null, null);
            defaultValueFormulasManager.setListeners(null, null, null, null, null);
            sViewFactory = null;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // perform action of clicked button
        SButtonActionFactory buttonListenerFactory = new SButtonActionFactory();
        buttonListenerFactory.setButtonsFromPages(pages)
                .setRequestor(requestor)
                .setFormValue(formValue)
                .setParentView(this);
        Executor executor = buttonListenerFactory.getListener(view);
        executor.execute();

        keyboardHide();

        return true;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    @Override
    public void setValue(SFormValue value) {
        formValue = value;
        controlId = value.getControlId();
        init();
        initInvalidateWhenDataSourceChanged();
    }

    private void initInvalidateWhenDataSourceChanged() {
        // Registers only a UniversalForm with connected datasources. onPause() unregisters and
        // onResume() calls this again.
        if (control instanceof UniversalForm) {
            Collection<Integer> formDatasources = ((UniversalForm) control).getConnectedDatasources();
            if (formDatasources != null && !formDatasources.isEmpty()) {
                DataSourceManager.getInstance().registerInvalidateListener(
                        this,
                        formDatasources.toArray(new Integer[formDatasources.size()])
                );
            }
        }
    }

    /**
     * Initialise form view.
     */
    private void init() {
        Log.d(TAG, "logging init()");

        // Old views are removed and pageCreated reset, so queued tasks wait for the pages built
        // from the new value.
        removeAllViews();
        pageCreated = false;

        // Get control to render in form.
        Config config = SnappiiApplication.getConfig();
        String formControlId = formValue.getControlId();

        // The control is looked up from the value's id, replacing any set by createView(). Without
        // a loaded app configuration, init throws IllegalStateException.
        if (config != null) {
            control = config.getControlById(formControlId);
        } else {
            control = new SnappiiButton();
            formValue = new SFormValue(getControl().getControlId());
            throw new IllegalStateException("App config is null");
        }

        // A requestor left from an earlier init() is destroyed before a new one is made.
        if (requestor != null) {
            requestor.destroy();
        }
        requestor = new NewSnappiiRequestor();

        pages = getControl().getPages();
        sViewFactory = new SViewFactory(getContext(), requestor);
        sViewFactory.setWrapped(getControl().isControlContainer());

        List<Control> allControls = getAllControls();

        // Form-level autofill values are computed with the value's key. Controls they cover are
        // left out of default-value formulas, and each autofill value is added only where the form
        // has no value yet, so existing values win.
        FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
        formLevelAutoFiller.setKey(formValue.getKey());
        List<SValue> formLevelAutoFill = formLevelAutoFiller.getAutoFillValues(this.control);

        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(allControls, formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);

        for (SValue autoFillValue : formLevelAutoFill) {
            if (formValue.getValueByControlId(autoFillValue.getControlId()) == null) {
                formValue.addControlValue(autoFillValue);
            }
        }

        if (this.control != null && this.control instanceof UniversalForm) {
            showFormFillingPercent = ((UniversalForm) this.control).isPercent();
        }

        // AutoFiller picks the datasource row for this form type and key. createControlValues()
        // fills every control still missing a value, creating it from that row.
        AutoFiller autoFiller = new AutoFiller(type);
        autoFiller.setKey(formValue.getKey());
        itemForAutoFill = autoFiller.getAutoFillItem(this.control, formValue);

        radioInputManager = new RadioInputManager(formValue);
        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();

        // The formula manager covers all controls on all pages and calls this view back for
        // values, defaults, enabled state, item lists and visibility.
        formulasManager = new ControlValueFormulasManager(allControls, formValue);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);

        pagerAdapter = new FormPageAdapter(sViewFactory, pages, this);
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);

        // More than one page uses the inflated pager layout with an indicator and a
        // filling-percent label. A single page uses SinglePageViewPager on this view, and its
        // adapter is set in a posted runnable after clearing children, so page creation happens
        // after init() returns.
        if (pages.size() > 1) {
            View pagerView = LayoutInflater.from(getContext()).inflate(R.layout.form_view, null, false);
            MultiplePageViewPager multiPagePager = (MultiplePageViewPager) pagerView.findViewById(R.id.pager);
            viewPager = multiPagePager;
            viewPager.setAdapter(pagerAdapter);
            PageIndicator pageIndicator = (PageIndicator) pagerView.findViewById(R.id.pagerTitleStrip);

            if (pageIndicator instanceof UnderlinePageIndicator) {
                ((UnderlinePageIndicator) pageIndicator).setFades(false);
            }
            ((View) pageIndicator).setVisibility(View.VISIBLE);
            pageIndicator.setViewPager(multiPagePager);
            pageIndicator.setOnPageChangeListener(this);

            fillingPercentView = (TextView) pagerView.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? View.VISIBLE : View.GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());

            addView(pagerView);
        } else {
            viewPager = new SinglePageViewPager(this);
            viewPager.setOnPageChangeListener(this);
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    viewPager.setAdapter(pagerAdapter);
                }
            });
        }

        // Queues the restoration of scroll and page state from the value's bundle. Framed views do
        // not take focus; other forms take focus before their children.
        restoreState(formValue.getStateBundle());
        boolean needRequestFocus = true;
        if (control instanceof UniversalForm) {
            UniversalForm formControl = (UniversalForm) control;
            if (UniversalForm.FrameType.FRAMED_VIEW.equals(formControl.getFrameType())) {
                needRequestFocus = false;
            }
        }

        if (needRequestFocus) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }

        // Both lists depend on pages, so they are built after pages are set.
        collectManualRefreshedViews();
        collectRecalculateOnSubmitControls();

        // Nested forms that are not manual-refresh ones are recalculated now when set to auto.
        // Independent formulas run in a posted runnable, after the current main-thread pass.
        List<Control> nestedForms = new ArrayList<>();
        for (Control control : allControls) {
            if (control instanceof UniversalForm) {
                if (!manualRefreshedControlIds.contains(control.getControlId())) {
                    nestedForms.add(control);
                }
            }
        }

        formulasManager.recalculateControlIfAuto(nestedForms);
        post(new Runnable() {
            @Override
            public void run() {
                formulasManager.recalculateIndependent();
            }
        });
        // When either manager has location formulas, the location check runs. On its result,
        // location formulas are recalculated in the managers that need them; the Boolean itself is
        // not read, and a failure is only logged.
        if (defaultValueFormulasManager.needLocationPermission() || formulasManager.needLocationPermission()) {
            LocationProvider.getStrategy().checkLocation((Activity) getContext()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (defaultValueFormulasManager.needLocationPermission()) {
                        defaultValueFormulasManager.recalculateAllLocation();
                    }
                    if (formulasManager.needLocationPermission()) {
                        formulasManager.recalculateAllLocation();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    Log.e(TAG, "Location check failed", e);
                }
            });
        }
    }

    private void collectRecalculateOnSubmitControls() {
        // Starts a new list each time, holding the ids of CalculatedField controls flagged to
        // recalculate on submit.
        recalculateOnSubmitControlIds = new ArrayList<>();
        for (Control button : getAllControls()) {
            if (button instanceof CalculatedField && ((CalculatedField) button).isRecalculateOnSubmit()) {
                recalculateOnSubmitControlIds.add(button.getControlId());
            }
        }
    }

    private void collectManualRefreshedViews() {
        // Select buttons add every control they select. Calculate buttons add only the fields they
        // target that are DSCalculatedField controls.
        for (Control button : getAllControls()) {
            if (button instanceof SelectButton) {
                manualRefreshedControlIds.addAll(((SelectButton) button).getSelectControls());
            } else if (button instanceof CalculateButton) {
                for (String controlId : ((CalculateButton) button).getCalculatedFieldsId()) {
                    if (SnappiiApplication.getConfig().getControlById(controlId) instanceof DSCalculatedField) {
                        manualRefreshedControlIds.add(controlId);
                    }
                }
            }
        }
    }

    private void createControlValues(final DatasourceItem currentDataSourceItem) {
        // Creates values only for controls that do not have one yet, so restored and loaded values
        // are kept.
        for (Control button : getAllControls()) {
            final SValue valueByControlId = formValue.getValueByControlId(button.getControlId());
            if (valueByControlId == null) {
                SValue value;
                // For type 1 forms whose value mode is 2, autofill is forced on for each FormInput
                // while its value is built with the form value, then the configured flag is put
                // back. Example: a field configured with autofill off is still filled from the row
                // here, and stays off in the configuration afterwards.
                if (getType() == 1 && formValue.getMode() == 2 && button instanceof FormInput) {
                    FormInput formInput = (FormInput) button;
                    boolean oldEnableAutoFill = formInput.isEnableAutoFill();
                    formInput.setEnableAutoFill(true);
                    value = SValueFactory.createControlValue(button, currentDataSourceItem, formValue);
                    formInput.setEnableAutoFill(oldEnableAutoFill);
                } else {
                    value = SValueFactory.createControlValue(button, currentDataSourceItem);
                }

                formValue.addControlValue(value);
            }
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public void setControl(Control control) {
        this.control = control;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        List<SView> visibleViews = pagerAdapter.getVisibleViews();

        for (SView view : visibleViews) {
            if (view instanceof WaitActivityResult) {
                WaitActivityResult waitActivityResult = (WaitActivityResult) view;
                waitActivityResult.onActivityResult(sbundle);
            }
        }

        return false;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pageIndex) {
        if (changeTitleListener != null) {
            final Control control = getControl();
            String title = getTitle();
            changeTitleListener.onChangeTitle(control, pageIndex, title);
        }
        addCustomMenuItems(pageIndex);
        setKeyboardType();
    }

    private void addCustomMenuItems(int currentPage) {
        // Without a menu provider nothing happens. Otherwise all custom items are removed, then
        // the items of the views on the current page are added.
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);

            List<CustomMenuItem> customMenuItemsOnPage = new ArrayList<>();

            for (SView view : viewsOnPage) {
                if (view instanceof WantToAppMenu) {
                    List<CustomMenuItem> customMenuItems = ((WantToAppMenu) view).getCustomMenuItem();
                    customMenuItemsOnPage.addAll(customMenuItems);
                }
            }

            if (!customMenuItemsOnPage.isEmpty()) {
                appMenuProvider.addCustomMenuItems(customMenuItemsOnPage);
            }
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentPage();
    }

    public String getTitle() {
        // Uses the page title when a list exists and covers the page index, and the control's
        // title otherwise. Example: with three titles, page 3 falls back to the control title.
        int currentPage = getCurrentPage();
        List<String> pageTitles = control.getPageTitles();
        return pageTitles != null && currentPage < pageTitles.size() ? pageTitles.get(currentPage) : getControl().getTitle();
    }


    private void setKeyboardType() {
        // Framed views are left alone. A page holding a frame or full-screen advanced list, or a
        // table input with cell controls, pans the window for the keyboard; any other page resizes
        // it. A control without pages uses its plain controls on page 0.
        Control formControl = getControl();
        if (!(formControl instanceof UniversalForm) || ((UniversalForm) formControl).getFrameType() != UniversalForm.FrameType.FRAMED_VIEW) {
            int currentPage = viewPager.getCurrentPage();
            List<Control> controlsOnPage = null;
            if (!getControl().getPages().isEmpty()) {
                controlsOnPage = getControl().getPages().get(currentPage);
            } else if (currentPage == 0) {
                controlsOnPage = getControl().getControls();
            }
            boolean needSpan = false;
            if (controlsOnPage != null) {
                for (Control control : controlsOnPage) {
                    if (control instanceof AdvancedList && (control.getControlType() == ControlType.FRAME ||
                            control.getControlType() == ControlType.FULL_SCREEN)) {
                        needSpan = true;
                        break;
                    } else if (control instanceof TableInput) {
                        TableInput tableInput = (TableInput) control;
                        if (tableInput.getCellControls() != null) {
                            needSpan = true;
                            break;
                        }
                    }
                }
            }
            int softInputMode = needSpan ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            ((Activity) getContext()).getWindow().setSoftInputMode(softInputMode);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setChangeTitleListener(OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Passes key events on unchanged.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void invalidated(Object sender) {
        // A nested form passes data invalidation up to its parent; the top form, which has no
        // listener, refreshes its views instead.
        notifyInvalidated(sender);
    }

    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (this.invalidateListener != null) {
            this.invalidateListener.invalidated(sender);
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds all values, from the datasource and autofill or from the initial snapshot. The
     * keyboard is hidden only for a reset the user started.
     */
    public void reset(boolean initiatedByUser) {
        Log.d(TAG, "reset");
        if (initiatedByUser) {
            Utils.hideKeyboard(getContext(), this);
        }
        // Recalculation and both formula managers are switched off and filters cleared before
        // values are replaced, so intermediate states start no formulas.
        setNeedRecalculate(false);
        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);
        clearFilters();
        clearServerFilteredControls();
        // The datasource row is replaced only when loadDataSourceChanges() returns a newer one;
        // null keeps the old row.
        DatasourceItem changes = loadDataSourceChanges(itemForAutoFill);
        if (changes != null) {
            itemForAutoFill = changes;
        }
        // Every value is removed from the tree in place, then form-level autofill values are
        // added. A reset started by the user also adds back the initial snapshot, before
        // createControlValues() fills the rest.
        formValue.getValues().clear();
        List<SValue> formLevelAutoFillValues = new FormLevelAutoFiller().getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFillValues);
        if (initiatedByUser) {
            if (initialValues != null) {
                formValue.addControlValues(initialValues);
            }
        }

        createControlValues(itemForAutoFill);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();

        // Views receive their rebuilt values, enabled only when the view is enabled and visible.
        // PDF viewers reset themselves.
        for (SView sView : pagerAdapter.getVisibleViews()) {
            if (sView instanceof PdfViewer) {
                ((PdfViewer) sView).reset(initiatedByUser);
            } else {
                SValue sValue = formValue.getValueByControlId(sView.getControlId());
                if (sValue != null) {
                    sValue.setEnabled(sView.isEnabled() && sView.isVisible());
                    sView.setValue(sValue);
                }
            }
        }

        // Views are refreshed, managers re-enabled and re-wired, and the gate opened before the
        // full recalculation, so results flow back into this view. The input flag is cleared last.
        refresh();
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this);
        setNeedRecalculate(true);
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();
        refreshFormLayout();
        recalculateFilledPercentage();

        loadInputHistory();
        hasUserInput = false;
    }

    private void loadInputHistory() {
        // Gives each visible view with input history enabled its stored entries.
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof HasInputHistory && ((HasInputHistory) view).isHistoryEnabled()) {
                InputHistoryManager.setInputHistory(view.getControlId(), (HasInputHistory) view);
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    private DatasourceItem loadDataSourceChanges(DatasourceItem oldItem) {
        DatasourceItem autoFillItem;
        // The row is read again with forced updating. Null comes back when nothing is found, or
        // when the row has the same primary key and a last-update time not after the old one.
        // Example: same key and equal times gives null. A newer row keeps the old row's parent;
        // any exception is logged and gives null.
        try {
            AutoFiller autoFiller = new AutoFiller(type);
            autoFiller.setKey(formValue.getKey());
            autoFillItem = autoFiller.forceUpdateData(true).getAutoFillItem(control, formValue);
            if (autoFillItem == null || (oldItem != null && autoFillItem.getPrimaryKey().equals(oldItem.getPrimaryKey())
                    && !autoFillItem.getSnappiiLastUpdate().after(oldItem.getSnappiiLastUpdate()))) {
                autoFillItem = null;
            } else if (oldItem != null) {
                autoFillItem.setParentItem(oldItem.getParentItem());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            autoFillItem = null;
        }

        return autoFillItem;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public State getState() {
        // save all current FormView values to SFormValue
        saveFormState();

        State result = new State();
        result.hasUserInput = hasUserInput();

        result.formBehaviourConfig = getBehaviourConfig();
        result.parentControlId = parentControlId;
        result.formViewType = type;

        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof HasSerializableState) {
                result.nestedViewState.put(view.getControlId(), ((HasSerializableState) view).getState());
            }
        }

        return result;
    }

    /**
     * Save all current FormView values to SFormValue
     */
    public void saveFormState() {
        // Builds a new bundle from saveState() and stores it on the form value, where
        // restoreState() finds it when init() runs again.
        StateBundle state = new StateBundle();
        saveState(state);
        formValue.setStateBundle(state);
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        // Records the current page and input flag under this form's id, and the scroll position
        // when the page is a NestedScrollView.
        int currentPageNumber = viewPager.getCurrentPage();
        stateBundle.setCurrentPage(controlId, currentPageNumber);
        stateBundle.setHasUserInput(controlId, hasUserInput());

        View currentPage = viewPager.getPageView(currentPageNumber);
        if (currentPage instanceof NestedScrollView) {
            int scrollY = currentPage.getScrollY();
            Log.d(TAG, "saveState scrollY: " + scrollY);
            stateBundle.setScrollY(controlId, scrollY);
        }

        // Views on the current page that can save state write into the same bundle, and PDF viewer
        // values are copied into the form. Lazy views are then flushed; the callback only logs.
        List<SView> pageViews = pagerAdapter.getViewsOnPage(currentPageNumber);
        for (SView view : pageViews) {
            if (view instanceof CanSaveState) {
                ((CanSaveState) view).saveState(stateBundle);
            } else if (view instanceof PdfViewer) {
                formValue.addControlValue(view.getValue());
            }
        }

        final Runnable completionCallback = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Form saveState. LazyViews processing finished");
            }
        };

        LazyViewsProcessor.process(pagerAdapter.getViewsOnPage(currentPageNumber), formValue, completionCallback);
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        // form restored from child form state
        Log.d(TAG, "logging restoreState " + this);
        Runnable runnable;
        // With a non-empty bundle, the saved page is selected and the input flag restored at once,
        // and scroll and view state are restored after page creation. With no bundle, the page is
        // scrolled to the top once created.
        if (stateBundle != null && !stateBundle.isEmpty()) {
            viewPager.setCurrentPage(stateBundle.getCurrentPage(controlId));
            hasUserInput = stateBundle.getHasUserInput(controlId);
            runnable = new RestoreStateBundleTask(stateBundle);
        } else {
            runnable = new RestoreStateTask();
        }

        afterPageCreatedTasks.add(runnable);
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    @Override
    public void loadState(Serializable state) {
        // form restored from activity state
        if (state instanceof State) {
            State typedState = (State) state;
            hasUserInput = typedState.hasUserInput;
            parentControlId = typedState.parentControlId;
            type = typedState.formViewType;
            behaviourConfig = typedState.formBehaviourConfig;

            HashMap<String, Serializable> nestedViewState = typedState.nestedViewState;
            Runnable runnable = new LoadStateTask(nestedViewState);

            afterPageCreatedTasks.add(runnable);
        }
    }

    private void setViewValue(SValue value) {
        // Gives the value to every visible view with the same control id.
        List<SView> visibleViews = pagerAdapter.getVisibleViews();

        for (SView view : visibleViews) {
            if (value.getControlId().equals(view.getControlId())) {
                view.setValue(value);
            }
        }
    }

    /**
     * Obtain result from other form views(table edit for example)
     *
     * @param formResult result returned by the other form view
     */
    public void onFormResult(FormResult formResult) {
        FormManager.NavigationAction returnedAction = formResult.resultNavigationAction;
        SFormValue resultValue = formResult.resultValue;
        List<SValue> updatedValues = new ArrayList<>();

        // A table add or edit form returns a row with its table id and position. Position -1
        // appends the row; any other position replaces that row.
        if (returnedAction == FormManager.NavigationAction.ENTER_TABLE_ADD_FORM ||
                returnedAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM) {
            if (formResult.tableId != null && formResult.position != null) {
                String tableId = formResult.tableId;
                int position = formResult.position;
                STableValueBase tableValue = (STableValueBase) formValue.getValueByControlId(tableId);
                if (tableValue != null) {
                    formResult.resultValue.setParentValue(formValue);
                    if (position == -1) {
                        tableValue.add(formResult.resultValue);
                    } else {
                        tableValue.set(position, formResult.resultValue);
                    }
                    updatedValues.add(tableValue);
                }
            } else {
                Log.e(TAG, "Empty arguments from table");
            }

        } else if (formResult.resultNavigationAction == FormManager.NavigationAction.ENTER_TABLE_SELECTION) {
            // A table selection result must hold exactly one STableSelectionValue.
            if (resultValue.getValues().size() == 1 && resultValue.getValues().get(0) instanceof STableSelectionValue) {
                STableSelectionValue tsValue = (STableSelectionValue) resultValue.getValues().get(0);
                TableSelectionControl tsControl = (TableSelectionControl) SnappiiApplication.getConfig().getControlById(tsValue.getControlId());

                List<SFormValue> rows = tsValue.getRows();
                // In data mapping mode, only a selection of exactly one row is used, and its
                // values are copied into this form.
                if (tsControl.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    if (rows.size() == 1) {
                        SFormValue valueForFill = rows.get(0);
                        for (SValue sValue : valueForFill.getValues()) {
                            formValue.addControlValue(sValue);
                            updatedValues.add(sValue);
                        }
                    }
                } else {
                    // Otherwise the linked table input is rebuilt: rows added by earlier
                    // selections are removed, and each selected row becomes a copy of an empty
                    // template made from the table's FormInput controls, overlaid with the row's
                    // values.
                    String tableId = tsControl.getTableInputId();
                    STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableId);
                    if (tableValue != null) {
                        AbstractTableInput tableInput = (AbstractTableInput) SnappiiApplication.getConfig().getControlById(tableId);
                        tableValue.clearRowsFromTableSelection();

                        //create empty row
                        List<Integer> checkedHashCodes = tsValue.getItemsHashCodes();
                        SFormValue emptyTableRow = new SFormValue(tableId);
                        for (Control tableControl : tableInput.getControls()) {
                            if (tableControl instanceof FormInput) {
                                SValue emptyValue = SValueFactory.createControlValue(tableControl, null);
                                emptyTableRow.addControlValue(emptyValue);
                            }
                        }

                        for (int i = 0; i < rows.size(); i++) {
                            //fill from rows and add row to table
                            SFormValue row = emptyTableRow.clone(tableId);
                            for (SValue sValue : rows.get(i).getValues()) {
                                row.addControlValue(sValue);
                            }
                            // The row's datasource item is copied and given the table's datasource
                            // id. The row is then stored with the item hash code at the same
                            // index, and all rows are recalculated.
                            DatasourceItem rowItem = rows.get(i).getDatasourceItem();
                            if (rowItem != null) {
                                row.setDatasourceItem(rowItem.copy());
                                row.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
                            }
                            tableValue.addRowFromTableSelection(row, checkedHashCodes.get(i));
                        }

                        TableUtils.fullRecalculateTableRows(tableValue, tableInput);
                        updatedValues.add(tableValue);
                    } else {
                        Log.e(TAG, "cannot find table value for table selection");
                    }
                }


            } else {
                Log.e(TAG, "Invalid value for table selectiobn result");
            }
        } else if (returnedAction == FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
            // A PDF edit result is stored under the document input's id; the returned value is
            // what the matching view shows. The form is marked as having user input.
            if (formResult.parentControlId != null && !StringUtils.isEmpty(formResult.parentControlId)) {
                String documentInputControlId = formResult.parentControlId;
                if (StringUtils.isNotEmpty(documentInputControlId)) {
                    SPdfFormValue returnedValue = (SPdfFormValue) resultValue.getValues().get(0);
                    formValue.addControlValue(returnedValue.clone(documentInputControlId));
                    setViewValue(returnedValue);
                    onUserInput();
                    updatedValues.add(returnedValue);
                }
            } else {
                Log.e(TAG, "Empty arguments from pdf editor");
            }
        } else if (returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST ||
                returnedAction == FormManager.NavigationAction.SELECT_CREDIT_CARD_FROM_LIST) {
            // List pickers return their choice under the field id plus "_list". Example: field
            // "addr" reads "addr_list". Only the address or card inside the form's own value is
            // replaced.
            if (formResult.tableId != null) {
                String controlId = formResult.tableId;
                SValue resValue = resultValue.getValueByControlId(controlId + "_list");
                SValue initValue = formValue.getValueByControlId(controlId);
                if (initValue != null && resValue != null) {
                    if (returnedAction == FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST) {
                        ((SAddressInputValue) initValue).setAddress(((SAddressInputValue) resValue).getAddress());
                    } else {
                        ((SCardInputValue) initValue).setCreditCard(((SCardInputValue) resValue).getCreditCard());
                    }
                    updatedValues.add(initValue);
                }
            } else {
                Log.e(TAG, "Empty arguments from input with list");
            }
        } else if (returnedAction == FormManager.NavigationAction.ADD_CREDIT_CARD_FORM) {

            if (formResult.tableId == null) {
                Log.e(TAG, "Empty arguments from card input");
            } else {
                // The card is built by matching each returned value to the number, expiry month,
                // expiry year, CVC and holder ids configured on the card input. Any other
                // non-empty address value supplies the billing address.
                String controlId = formResult.tableId;
                SCardInputValue cardValue = (SCardInputValue) formValue.getValueByControlId(controlId);
                if (cardValue != null) {
                    SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();
                    Config config = SnappiiApplication.getConfig();
                    CardInput cardInput = (CardInput) config.getControlById(controlId);

                    for (SValue value : resultValue.getValues()) {
                        if (value.getControlId().equals(cardInput.getCardNumberCtrlId())) {
                            creditCard.setNumber(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getExpMonthCtrlId())) {
                            creditCard.setExpMonth(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getExpYearCtrlId())) {
                            creditCard.setExpYear(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getCvcCtrlId())) {
                            creditCard.setCvc(value.getTextValue());
                        } else if (value.getControlId().equals(cardInput.getCardholderNameCtrlId())) {
                            creditCard.setCardholderName(value.getTextValue());
                        } else if (value instanceof SAddressInputValue && !value.isEmpty()) {
                            SAddressInputValue.Address address = ((SAddressInputValue) value).getAddress();
                            creditCard.setAddressLine1(address.getLine1());
                            creditCard.setAddressLine2(address.getLine2());
                            creditCard.setAddressCity(address.getCity());
                            creditCard.setAddressState(address.getState());
                            creditCard.setAddressCountry(address.getCountry());
                            creditCard.setAddressZip(address.getZip());
                        }
                        // The brand is worked out again from the number gathered so far, after
                        // each returned value.
                        CreditCardValidator cardValidator = new CreditCardValidator();
                        String cardBrand = cardValidator.getType(creditCard.getNumber());
                        creditCard.setBrand(cardBrand);
                    }
                    cardValue.setCreditCard(creditCard);
                    updatedValues.add(cardValue);
                }
            }
        }

        // When anything changed, dependent formulas run once for all changed values, and the form
        // is marked as having user input.
        if (!updatedValues.isEmpty()) {
            formulasManager.onValuesUpdated(updatedValues);
            onUserInput();
        }
    }

    public void performBehaviour() {
        // Only needLoad acts at once. The other flags queue tasks that run after page creation in
        // this order: submit, manual refresh, default values, result processing, initial snapshot.
        // Tasks queued earlier, such as restored state, run before them.
        if (behaviourConfig != null) {
            if (behaviourConfig.needSubmitAfterLoad) {
                Runnable runnable = new FormSubmitTask();
                afterPageCreatedTasks.add(runnable);
            }

            if (behaviourConfig.needLoad) {
                loadFormDataFromDatabase();
            }

            if (behaviourConfig.needRefreshManualControls) {
                Runnable runnable = new RefreshViewsTask();
                afterPageCreatedTasks.add(runnable);
            }
            if (behaviourConfig.needCalcDefault) {
                Runnable runnable = new DefaultValueFormulasManagerTask();
                afterPageCreatedTasks.add(runnable);
            }

            if (behaviourConfig.needProcessResult) {
                Runnable runnable = new FormResultTask();
                afterPageCreatedTasks.add(runnable);
            }

            if (behaviourConfig.needSaveInitialState) {
                Runnable runnable = new SaveInitialStateTask();
                afterPageCreatedTasks.add(runnable);
            }
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    private List<FormInput> getAllFormInputs() {
        // Collects every FormInput from all pages, in page order.
        List<FormInput> allFormInputs = new ArrayList<>();
        for (List<Control> page : pages) {
            for (Control button : page) {
                if (button instanceof FormInput) {
                    allFormInputs.add((FormInput) button);
                }
            }
        }
        return allFormInputs;
    }

    private void loadFormDataFromDatabase(Control control, SFormValue formValue) {
        // Values of FormInput and PdfFormControl controls from the saved record are merged into
        // the given value. No record leaves it unchanged; a SQLException is logged, and the helper
        // is always closed.
        SaveFormValueHelper helper = SaveFormValueHelper.getHelper(getContext());
        try {
            String formId = control.getControlId();
            String datasourceItemPrimaryKey = getDatasourceItemKeyForDatabase(formValue);
            SaveFormValueRecord record = helper.selectOne(formId, datasourceItemPrimaryKey);
            if (record != null) {
                for (SValue value : record.getFormValue().getValues()) {
                    Control button = SnappiiApplication.getConfig().getControlById(value.getControlId());
                    if (button instanceof FormInput || button instanceof PdfFormControl) {
                        formValue.addControlValue(value);
                    }
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            helper.close();
        }
    }

    private String getDatasourceItemKeyForDatabase(SFormValue formValue) {
        // Uses the datasource item's primary key, or its parent item's key when that is empty.
        // With no datasource item the result stays the initial empty string.
        String result = "";
        if (formValue.getDatasourceItem() != null) {
            result = formValue.getDatasourceItem().getPrimaryKey();

            if (StringUtils.isEmpty(result)) {
                DatasourceItem parentItem = formValue.getDatasourceItem().getParentItem();
                if (parentItem != null) {
                    result = parentItem.getPrimaryKey();
                }
            }
        }
        return result;
    }

    private void applyActivityResults(final Collection<SBundle> values) {
        // The gate is forced open while results are delivered, so value changes made by the result
        // propagate, and is then put back.
        boolean oldNeedRecalculate = wantReceive();
        setNeedRecalculate(true);
        Log.d(TAG, "logging sendActivityResults()");
        List<SView> visibleViews = pagerAdapter.getVisibleViews();
        for (SView view : visibleViews) {
            // Nested forms receive all bundles through sendActivityResults(), which queues them if
            // their pages do not exist yet. Every other waiting view receives each bundle in turn.
            if (view instanceof FormView) {
                FormView nestedForm = (FormView) view;
                nestedForm.sendActivityResults(values);
            } else {
                for (SBundle bundle : values) {
                    if (view instanceof WaitActivityResult) {
                        WaitActivityResult waitActivityResult = (WaitActivityResult) view;

                        prepareWaitActivity(waitActivityResult);
                        waitActivityResult.onActivityResult(bundle);
                    }
                }
            }
        }

        setNeedRecalculate(oldNeedRecalculate);
    }

    private void prepareWaitActivity(WaitActivityResult waitActivityResult) {
        // A custom button whose pending listener selects a contact is given the visible views just
        // before the result arrives.
        WaitActivityResult activityResult = null;
        if (waitActivityResult instanceof SCustomButtonView) {
            SCustomButtonView customButtonView = (SCustomButtonView) waitActivityResult;
            activityResult = customButtonView.getWaitActivityResult();
        }

        if (activityResult != null && activityResult instanceof SelectContactListener) {
            SelectContactListener listener = (SelectContactListener) activityResult;
            listener.setViews(pagerAdapter.getVisibleViews());
        }
    }

    public ValidationResult formValidate() {
        // Validates every FormInput on all pages against the current values.
        FormValidator formValidator = new FormValidator();
        return formValidator.validateForm(getAllFormInputs(), formValue);
    }

    private void showValidationError(final ValidationResult validationResult) {
        // The fix-up step opens the failing field when an id is given, or else the failing page.
        // With a message it runs after the user taps OK; without one it is posted to run on its
        // own.
        if (validationResult.getStatus() != ValidationResult.STATUS_OK) {
            final Runnable navigateToMistake = new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                        navigateToControl(validationResult.getControlId());
                    } else {
                        viewPager.setCurrentPage(validationResult.getPage());
                    }
                }
            };

            if (validationResult.getMessage() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = Utils.getLocalString(validationResult.getMessage());
                builder.setMessage(message).setCancelable(false)
                        .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                navigateToMistake.run();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                post(navigateToMistake);
            }
        }
    }

    private void createEmptyValues(List<Control> formInputs) {

        for (Control control : formInputs) {
            SValue controlValue = SValueFactory.createControlValue(control, null);
            if (controlValue != null) {
                controlValue.setEmpty(true);
                controlValue.setDefault(false);
                formValue.addControlValue(controlValue);
            }
        }
    }

    private boolean isLoginOrSignUpAction(Control control) {
        // True only while offline and only for a UniversalForm that has a login or sign-up submit
        // action.
        boolean result = false;
        if (!Utils.isConnected() && control instanceof UniversalForm) {
            for (FormAction action : ((UniversalForm) control).getActions()) {
                if ("submitLogin".equals(action.getActionType()) || "submitSignUp".equals(action.getActionType())) {
                    result = true;
                }
            }
        }

        return result;
    }

    private void doAfterFormSubmit() {
        // Clears the input flag, stores input history, and deletes any saved draft, since the data
        // has now been submitted.
        boolean resultOk = true;
        hasUserInput = false;
        saveInputHistory();
        resetSavedData();
        boolean needClear = false;
        boolean needReset = false;
        boolean needClose = false;
        // Items-set inputs close by default. For a UniversalForm or a PDF form, the configured
        // after-submit action sets all three flags, so it overrides that default.
        if (control instanceof AbstractItemsSetInput) {
            needClose = true;
        }
        if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
            UniversalForm formControl;
            if (control instanceof UniversalForm) {
                formControl = (UniversalForm) control;
            } else {
                formControl = PdfFormControl.getPdfControl(control);
            }
            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR) {
                needClear = true;
            } else {
                needClear = false;
            }
            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET) {
                needReset = true;
            } else {
                needReset = false;
            }
            if (formControl.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE) {
                needClose = true;
            } else {
                needClose = false;
            }
        }
        // Close takes priority over reset, and reset over clear. A PDF form closes with result
        // false. After a reset or clear the first page is shown.
        if (needClose) {
            goBack(PdfFormControl.isPdfFormControl(control) ? false : resultOk);
        } else if (needReset) {
            reset(false);
        } else if (needClear) {
            formClear(false);
        }
        if (needReset || needClear) {
            viewPager.setCurrentPage(0);
        }
    }

    private void saveInputHistory() {
        // Adds the text of each non-empty field with history enabled. The value of every such
        // input is assumed to exist.
        for (FormInput formInput : getAllFormInputs()) {
            if (formInput.isSaveInputHistory()) {
                SValue value = formValue.getValueByControlId(formInput.getControlId());
                if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                    InputHistoryManager.addToHistory(formInput.getControlId(), value.getTextValue());
                }
            }
        }

    }

    /**
     * Login forms and configs without a free limit always pass. Otherwise the period starts on
     * first use and restarts once a "Day" or "Month" period has ended; "Ever" never restarts.
     * Example: limit 3 and a month-old start reset the count, then use one: count 1, true. At
     * count 3, only a month or year subscription passes.
     */
    private boolean checkFreeFormSubmissionLimit(Control currentControl) {
        boolean result = true;
        if (!(currentControl instanceof LoginControl)) {
            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
            if (purchaseConfig != null && purchaseConfig.getMaxFreeSubmissions() != null) {
                AppPrefs appPrefs = PreferenceManager.getAppPrefs();

                int formSubmissionCount = appPrefs.getFormSubmissionCount();
                Date startPeriodDate = appPrefs.getFormSubmissionStartPeriod();
                String freeSubmissionRate = purchaseConfig.getFreeSubmissionRate();
                Calendar now = Calendar.getInstance();

                if (startPeriodDate == null) {
                    appPrefs.setFormSubmissionStartPeriod(now.getTime());
                    appPrefs.setFormSubmissionCount(0);
                    formSubmissionCount = 0;
                } else if (!"Ever".equals(freeSubmissionRate)) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(startPeriodDate);
                    if ("Month".equals(freeSubmissionRate)) {
                        end.add(Calendar.MONTH, 1);
                    } else if ("Day".equals(freeSubmissionRate)) {
                        end.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (end.before(now)) {
                        appPrefs.setFormSubmissionStartPeriod(now.getTime());
                        appPrefs.setFormSubmissionCount(0);
                        formSubmissionCount = 0;
                    }

                }
                int maxFreeSubmissions = purchaseConfig.getMaxFreeSubmissions();
                if (formSubmissionCount < maxFreeSubmissions) {
                    formSubmissionCount++;
                    appPrefs.setFormSubmissionCount(formSubmissionCount);
                    // Reaching the limit is reported once, on the submission that uses the last
                    // free one.
                    if (formSubmissionCount == maxFreeSubmissions) {
                        UserActivitySender.sendFreeSubmissionsUsed(maxFreeSubmissions);
                    }

                } else if (PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    private void showSubscriptionDialog() {
        // Posts a NeedSubscription event with this form's id on the default event bus.
        EventBus.getDefault().post(new BusMessages.NeedSubscription(getControlId()));
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.userInputListener = listener;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    @Override
    public void onPause() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof ActivityLifecycleListener) {
                ((ActivityLifecycleListener) view).onPause();
            }
        }

        DataSourceManager.getInstance().unregisterInvalidateListener(this);
    }

    @Override
    public void onResume() {
        // Registers again for datasource notices. The resume is passed to visible views at once
        // when pages exist, or queued until they do.
        final Runnable resumeProc = new ResumeTask();
        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }
        if (pageCreated) {
            resumeProc.run();
        } else {
            afterPageCreatedTasks.add(resumeProc);
        }
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Datasource changes are handled by a reset posted to this view's thread, whatever thread
        // sends the notice.
        post(new Runnable() {
            @Override
            public void run() {
                reset(false);
            }
        });
    }

    public void navigateToControl(String controlIdToOpen) {
        // Finds the page that holds the control; an unknown id uses page 0. If the page has no
        // views yet, scrolling to the field waits for page creation; the pager then moves to that
        // page if needed.
        int pageNum = 0;
        for (int i = 0; i < pages.size(); i++) {
            List<Control> pageControls = pages.get(i);
            for (Control control : pageControls) {
                if (control.getControlId().equals(controlIdToOpen)) {
                    pageNum = i;
                    break;
                }
            }
        }

        final Runnable navigateToView = new NavigateToViewTask(controlIdToOpen, pageNum);

        List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
        if (viewsOnPage.isEmpty()) {
            afterPageCreatedTasks.add(navigateToView);
        } else {
            navigateToView.run();
        }

        if (viewPager.getCurrentPage() != pageNum) {
            viewPager.setCurrentPage(pageNum);
        }
    }

    private SView findViewByControlId(final String controlId) {
        // Looks only among visible views and returns the first with the given id, or null.
        Optional<SView> viewOptional = FluentIterable.from(pagerAdapter.getVisibleViews())
                .firstMatch(new Predicate<SView>() {
                    @Override
                    public boolean apply(SView input) {
                        return input != null && controlId.equals(input.getControlId());
                    }
                });
        return viewOptional.isPresent() ? viewOptional.get() : null;
    }

    @Override
    public void onDestroyView() {
        for (SView view : pagerAdapter.getVisibleViews()) {
            if (view instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) view).onDestroyView();
            }
        }
        destroy();
    }

    /**
     * Receives the control, page index and title when the shown page changes.
     */
    public interface OnChangeTitleListener {
        public void onChangeTitle(Control control, int pageIndex, String title);

    }

    /**
     * Called when a submit needs a signed-in user and none is signed in.
     */
    public interface NeedLoginListener {
        public void needLogin();
    }

    /**
     * Serializable snapshot kept across activity restarts by getState() and applied by
     * loadState(). Nested view states are keyed by control id.
     */
    public static class State implements Serializable {
        public boolean hasUserInput = false;
        public String parentControlId = "";
        int formViewType = 0;
        public HashMap<String, Serializable> nestedViewState = new HashMap<String, Serializable>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
    }

    /**
     * Scrolls the page so the field's top edge shows. The scroll is posted to the page view so it
     * uses the field's laid-out position.
     */
    private final class NavigateToViewTask implements Runnable {
        final String controlIdToOpen;
        final int pageNum;

        NavigateToViewTask(String controlIdToOpen, int pageNum) {
            this.controlIdToOpen = controlIdToOpen;
            this.pageNum = pageNum;
        }

        @Override
        public void run() {
            List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(pageNum);
            for (final SView sView : viewsOnPage) {
                if (sView.getControlId().equals(controlIdToOpen)) {
                    final View pageView = viewPager.getPageView(pageNum);
                    pageView.post(new Runnable() {
                        @Override
                        public void run() {
                            int top = ((View) sView).getTop();
                            final int left = 0;
                            if (pageView instanceof NestedScrollView) {
                                ((NestedScrollView) pageView).smoothScrollTo(left, top);
                            } else {
                                pageView.scrollTo(left, top);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Passes onResume() to visible views that follow the activity lifecycle.
     */
    private final class ResumeTask implements Runnable {
        @Override
        public void run() {
            for (SView view : pagerAdapter.getVisibleViews()) {
                if (view instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) view).onResume();
                }
            }
        }
    }

    private final class SaveInitialStateTask implements Runnable {
        @Override
        public void run() {
            saveInitialState();
        }
    }

    /**
     * Applies the result stored in the behaviour config, then recomputes radio values and pushes
     * the values to the views.
     */
    private final class FormResultTask implements Runnable {
        @Override
        public void run() {
            onFormResult(behaviourConfig.formResult);
            radioInputManager.updateValues();
            updateViews();
        }
    }

    private final class DefaultValueFormulasManagerTask implements Runnable {
        @Override
        public void run() {
            defaultValueFormulasManager.recalculateAll();
        }
    }

    private final class RefreshViewsTask implements Runnable {
        @Override
        public void run() {
            refreshViews(manualRefreshedControlIds);
        }
    }

    private final class FormSubmitTask implements Runnable {
        @Override
        public void run() {
            formSubmit();
        }
    }

    /**
     * Gives each visible view with serializable state its saved entry, then empties the map so the
     * state is applied only once.
     */
    private final class LoadStateTask implements Runnable {
        final HashMap<String, Serializable> nestedViewState;

        LoadStateTask(HashMap<String, Serializable> nestedViewState) {
            this.nestedViewState = nestedViewState;
        }

        @Override
        public void run() {
            for (SView view : pagerAdapter.getVisibleViews()) {
                if (view instanceof HasSerializableState && nestedViewState.containsKey(view.getControlId())) {
                    ((HasSerializableState) view).loadState(nestedViewState.get(view.getControlId()));
                }
            }

            nestedViewState.clear();
        }
    }

    /**
     * With no saved bundle, a scrolling page is shown from the top.
     */
    private final class RestoreStateTask implements Runnable {
        @Override
        public void run() {
            View page = viewPager.getPageView(viewPager.getCurrentPage());
            if (page != null && page instanceof NestedScrollView) {
                page.scrollTo(0, 0);
            }
        }
    }

    /**
     * Acts only when the shown page is the saved one. A positive scroll is applied at once and
     * again after a post, since the page may not be fully laid out yet. The saved scroll is then
     * set to 0 in the bundle, so it is not applied again.
     */
    private final class RestoreStateBundleTask implements Runnable {
        final StateBundle stateBundle;

        RestoreStateBundleTask(StateBundle stateBundle) {
            this.stateBundle = stateBundle;
        }

        @Override
        public void run() {
            Log.d(TAG, "run " + this);
            final int scrollY = stateBundle.getScrollY(controlId);
            if (stateBundle.getCurrentPage(controlId) == viewPager.getCurrentPage()) {
                if (scrollY > 0) {
                    final View page = viewPager.getPageView(viewPager.getCurrentPage());
                    if (page != null) {
                        if (page instanceof NestedScrollView) {
                            Log.d(TAG, "Scroll to " + String.valueOf(scrollY));
                            page.scrollTo(0, scrollY);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    page.scrollTo(0, scrollY);
                                }
                            });
                        }
                        stateBundle.setScrollY(controlId, 0);
                        formValue.setStateBundle(stateBundle);
                    }
                }

                // Views on the saved page that can restore state read from the bundle, except
                // nested FormViews, which restore from their own value during init().
                List<SView> pageViews = pagerAdapter.getViewsOnPage(stateBundle.getCurrentPage(controlId));
                for (SView view : pageViews) {
                    if (view instanceof CanSaveState && !(view instanceof FormView)) {
                        ((CanSaveState) view).restoreState(stateBundle);
                    }
                }
            }
        }
    }

    /**
     * This {@link java.lang.Runnable} instance is deferring update of the activity results until
     * view will be created.
     */
    private final class ActivityResultsTask implements Runnable {
        /**
         * Bundles kept until the pages exist, then delivered with applyActivityResults().
         */
        private final Collection<SBundle> values;

        ActivityResultsTask(Collection<SBundle> values) {
            this.values = values;
        }

        @Override
        public void run() {
            applyActivityResults(values);
        }
    }
}
