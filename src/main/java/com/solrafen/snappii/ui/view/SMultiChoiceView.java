/*
 * A form input that lets the user pick one or more text values from a dialog and shows them joined
 * by the control's delimiter. At init it picks one of two choice strategies: a static option set
 * taken from the control config, or rows loaded asynchronously from a data source through
 * DataSourceAdapter. Both strategies share a base class that builds the chooser dialog and keeps
 * the list of checked keys. Confirming the dialog turns the checked items into an SListValue and
 * passes it back through setValue, which updates the text, the instructions and the SViewListener.
 * The data-source strategy can also reload on refresh, filter by a parent multi-choice input's
 * selection and reselect matching rows by itself.
 */
package com.solrafen.snappii.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.ChoiceFromDBOptions;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter.ChooseItemTransformer;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the current SListValue and delegates choice handling to a strategy. setControlId and
 * setRequestor must be called before init, because init reads the control by id and hands the
 * requestor to the data-source strategy when it is built.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, Refreshable, SCanBeChanged,
        SCanBeCleared, SClickable, SView<SListValue> {

    private static final String TAG = SMultiChoiceView.class.getName();
    private SparseBooleanArray booleanArray = new SparseBooleanArray();
    /**
     * Config of this input, looked up in init. setValue, refreshInstructions and addSaveOptions
     * dereference it, so they need init to have run.
     */
    private MultipleChoiceList control;
    private SButtonListener sButtonListener;
    private SValue defaultValue;
    private UserInputListener listener;
    /**
     * getValue returns this same object, so the strategies change it in place and then push it
     * back through setValue.
     */
    private SListValue value;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    /**
     * Starts as DUMMY so setValue and refresh can call wantReceive without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Inline spinner used for loads started by refresh, in place of the modal progress dialog used
     * when the user opens the chooser.
     */
    private ProgressBar progressBar;
    private boolean required = false;
    /**
     * Source of choices (static list or data source) for this view
     */
    private AbstractChoicesSource choiceSourceImpl;

    public SMultiChoiceView(Context context) {
        super(context);

    }

    /**
     * Builds the hidden spinner, applies placeholder, font and required flag from config, then
     * creates the choice strategy. The strategy is made last and captures the requestor as it is
     * at this moment.
     */
    public void init() {
        progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
                | Gravity.LEFT;

        progressBar.setVisibility(GONE);
        // beforeTextGroup comes from the parent view, so the spinner sits next to the text and
        // showInternalProgress can toggle it.
        beforeTextGroup.addView(progressBar);
        control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
        // A blank placeholder keeps the parent's default hint.
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            setHint(control.getPlaceHolder());
        }
        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        setOnClickListener(this);
        setRequired(control.isRequired());

        // We create different strategies to show dialog depending on what datasource was chosen(static or data-source)
        choiceSourceImpl = ChoiceSourceFactory.getChoiceSourceImpl(getContext(), control, this, requestor);
    }

    /**
     * Factory for config-driven forms. It calls the setters in the order init needs, and makes the
     * view non-focusable so it does not take focus.
     */
    public static SView createView(Context context, MultipleChoiceList input, NewSnappiiRequestor requestor) {
        SMultiChoiceView sMultiChoiceView = new SMultiChoiceView(context);

        sMultiChoiceView.setControlId(input.getControlId());
        sMultiChoiceView.setRequestor(requestor);
        sMultiChoiceView.setFocusable(false);
        sMultiChoiceView.setFrame(input.getFrame());
        sMultiChoiceView.init();
        sMultiChoiceView.setOnClickListener(sMultiChoiceView);
        return sMultiChoiceView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the view is disabled or before a listener is set. The dialog is
        // not opened here directly; that is left to the registered SButtonListener.
        if (isEnabled() && sButtonListener != null) {
            sButtonListener.onSButtonClick(this);
        }
    }

    /**
     * Re-reads the control from config and passes its option set. The static strategy shows that
     * set; the data-source strategy ignores it and loads rows.
     */
    public void showChoicesDialog() {
        MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
        getImplementation().showDialog(control.getOptions());
    }

    private AbstractChoicesSource getImplementation() {
        return choiceSourceImpl;
    }

    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonListener = sButtonClickListener;
    }

    @Override
    public SnappiiFrame getFrame() {
        return this.frame;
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
    public SListValue getValue() {
        return value;
    }

    private boolean isAutoLoading = false;

    /**
     * Stores a clone of the new value keyed by this control, shows its strings joined by the
     * delimiter, records them as options, syncs the strategy's checks, refreshes the
     * required-field error and notifies the listener. For example, data ["A","B"] with delimiter
     * ", " shows "A, B". The value argument is dereferenced, so null is not accepted.
     */
    @Override
    public void setValue(SListValue value) {
        // The data lists are compared by reference, not by content.
        if (isAutoLoading && this.value != null && value != null && value.getData() != this.value.getData()) {
            // cancel current loading
            getImplementation().cancelLoading();
        }
        this.value = value.clone(getControlId());
        List<String> stringValues = this.value.getData();
        setText(StringUtils.join(stringValues, control.getDelimiter()));
        // Add option if value editing is allowed for input
        addSaveOptions(stringValues);
        getImplementation().checkByLabels(stringValues);
        refreshInstructions();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(SMultiChoiceView.this);
        }
    }

    /**
     * Shows the error when the input is required and the value is null or empty, and hides it in
     * every other case. Nothing happens if no presenter is attached.
     */
    private void refreshInstructions() {
        InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
        if (instructionsPresenter != null) {
            if (control.isRequired() && (getValue() == null || getValue().isEmpty())) {
                instructionsPresenter.showError();
            } else {
                instructionsPresenter.hideError();
            }

        }
    }

    /**
     * Adds each value to the set returned by control.getOptions() when adding options is allowed
     * or when the list is not backed by a data source. Because it is a Set, a value already
     * present is not duplicated.
     */
    private void addSaveOptions(List<String> options) {
        if (control.isAllowAddOptions() ||
                control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            for (String saveOption : options) {
                Set<String> controlOptions = control.getOptions();
                controlOptions.add(saveOption);
            }
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue value) {
        this.defaultValue = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Clears view content
     */
    @Override
    public void clear() {
        // Needs a non-null current value. It clones it, marks the clone empty and clears its data,
        // then goes through setValue so the text, checks, error state and listeners all update the
        // same way as for a normal selection.
        SListValue v = getValue();
        SListValue clearedValue = v.clone(getControlId());

        clearedValue.setEmpty(true);
        clearedValue.getData().clear();
        setValue(clearedValue);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Does nothing while the view is not visible. While the spinner shows, the hint is blanked so
     * the two do not overlap. On hide, the placeholder is re-read from config by controlId.
     */
    private void showInternalProgress(boolean isShow) {
        if (getVisibility() == VISIBLE) {
            if (isShow) {
                progressBar.setVisibility(VISIBLE);
                setHint("");
            } else {
                MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(controlId);
                progressBar.setVisibility(GONE);
                setHint(control.getPlaceHolder());
            }
        }
    }

    @Override
    public void refresh() {
        // Delegates only when the listener wants events or the current value holds data. The
        // static strategy's refresh does nothing, so in practice this affects only data-source
        // inputs.
        if (sViewListener.wantReceive() || (value != null && !value.isEmpty() && !value.getData().isEmpty())) {
            getImplementation().refresh();

        }
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the strategy once in init; the choice does not change for the life of the view.
     */
    private static class ChoiceSourceFactory {

        static AbstractChoicesSource getChoiceSourceImpl(Context context, MultipleChoiceList control, SMultiChoiceView parentView, NewSnappiiRequestor requestor) {
            // DATA_SOURCE gets the loading strategy; every other list source gets the static one.
            return control.getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE
                    ? new DatasourceChoicesImpl(context, control, parentView, requestor) :
                    new StaticChoicesImpl(context, control, parentView);
        }
    }

    /**
     * MultichoiceView static list implementation
     */
    static class StaticChoicesImpl extends AbstractChoicesSource<String> {
        private StringItemTransformer stringItemTransformer;

        public StaticChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            super(context, control, multiChoiceView);
        }


        @Override
        public void showDialog(final Set<String> data) {
            final SListValue value = getParentView().getValue();
            final List<String> valueItems = value.getData();
            final List<String> checkedKeys = getCheckedKeys();
            if (!valueItems.isEmpty() && checkedKeys.isEmpty()) {
                checkItems(valueItems);
            }
            final MultipleChoiceList control = getControl();
            AlertDialog dialog = createStandardDialog(data, control);
            // The second condition always holds for this strategy, since the factory builds it
            // only for non-data-source lists. The neutral button then opens a small text prompt.
            if (control.isAllowAddOptions() &&
                    control.getChoiceListSource() != MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, Utils.getLocalString("multichoiceEnterNewOption"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                final AlertDialog alertDialog = (AlertDialog) dialog;
                                // Adapter of the chooser that is still open, read so its current
                                // checks can be merged with the new option.
                                final FilteredChoiceListAdapter<String> adapter = (FilteredChoiceListAdapter<String>)
                                        alertDialog.getListView().getAdapter();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));
                                final EditText input = new EditText(getContext());
                                input.setSingleLine(true);
                                builder.setView(input);

                                // Set up the buttons
                                builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The OK button is enabled only while the text is not
                                        // blank, so newValue is never blank here.
                                        final String newValue = input.getText().toString();
                                        // data is the set passed to showDialog, normally
                                        // control.getOptions(), so the new option appears the next
                                        // time the chooser is built.
                                        data.add(newValue);
                                        List<String> selectedItems = adapter.getCheckedItems();
                                        // The new option joins the checks made in the open
                                        // chooser.
                                        value.setData(selectedItems);
                                        value.setEmpty(selectedItems.isEmpty());
                                        // For SINGLE the new option replaces the checks. For
                                        // example, with "A" checked and "C" entered, MULTIPLE
                                        // yields ["A","C"] and SINGLE yields ["C"].
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                                            selectedItems.clear();
                                        }
                                        selectedItems.add(newValue);
                                        value.setData(selectedItems);
                                        value.setEmpty(false);
                                        // setValue joins the text, records the option and checks
                                        // it through checkByLabels.
                                        getParentView().setValue(value);
                                        // For MULTIPLE the chooser is reopened with the new option
                                        // checked, so the user can keep picking.
                                        if (control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE) {
                                            showDialog(data);
                                        }
                                    }
                                });
                                AlertDialog addNewOptionDialog = builder.create();

                                // Keeps the OK button enabled only while the input holds non-blank
                                // text.
                                input.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if (StringUtils.isNotBlank(input.getText())) {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        } else {
                                            addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                        }
                                    }
                                });
                                addNewOptionDialog.show();
                                // AlertDialog buttons exist only once the dialog is shown, so the
                                // OK button is disabled after show() to match the empty input.
                                addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        });
            }
            dialog.show();
        }

        @Override
        public void refresh() {
            // do nothing now
        }

        @Override
        public void cancelLoading() {
            // do nothing now
        }

        @Override
        public void checkByLabels(List<String> labels) {
            // For static lists, labels and keys are the same string, so labels can be checked
            // directly.
            checkItems(labels);
        }

        /**
         * Adds the strings to the option set so values not yet in the list still appear, then
         * makes them the checked keys. The list is stored as given.
         */
        public void checkItems(List<String> data) {
            Set<String> options = getControl().getOptions();
            options.addAll(data);
            setCheckedKeys(data);
        }

        @Override
        protected ChooseItemTransformer<String> getItemTransformer() {
            // Created lazily and reused; it is stateless.
            if (stringItemTransformer == null) {
                stringItemTransformer = new StringItemTransformer();
            }
            return stringItemTransformer;
        }

        @Override
        protected void onItemsSelected(List<String> selectedItems) {
            super.onItemsSelected(selectedItems);
            final SListValue value = getParentView().getValue();
            value.setData(selectedItems);
            getParentView().setValue(value);
        }

        /**
         * Identity mapping: a string is its own label and key, and lists are returned unchanged.
         */
        private static class StringItemTransformer implements ChooseItemTransformer<String> {
            @Override
            public String getLabel(String item) {
                return item;
            }

            @Override
            public String getKey(String item) {
                return item;
            }

            @Override
            public List<String> getLabels(List<String> selectedItems) {
                return selectedItems;
            }

            @Override
            public List<String> getKeys(List<String> items) {
                return items;
            }
        }
    }


    /**
     * Datasource list implementation
     */
    static class DatasourceChoicesImpl extends AbstractChoicesSource<DatasourceItem> implements DataSourceAdapter.Listener {
        /**
         * True when the load was started by refresh (inline spinner, automatic reselection); false
         * when it was started by showDialog (progress dialog, then chooser). It is read in the
         * listener callbacks, so it is set before loadDataFromDataSource runs.
         */
        private boolean isAutoLoading;
        /**
         * Replaced on every load and null until the first one. checkByLabels and checkItems do
         * nothing while it is null or still loading.
         */
        private DataSourceAdapter dataSourceAdapter;
        /**
         * Modal progress shown only for loads the user started.
         */
        private ProgressDialog dialog;
        private NewSnappiiRequestor requestor;
        private DsChooseItemTransformer dsItemTransformer;

        public DatasourceChoicesImpl(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView, NewSnappiiRequestor requestor) {
            super(context, control, multiChoiceView);
            this.requestor = requestor;
        }

        @Override
        public void showDialog(Set<String> data) {
            isAutoLoading = false;
            loadDataFromDataSource();
        }

        /**
         * Reloads when a parent input is configured and its value is null or non-empty; otherwise
         * it reloads when the search has variables and the filter is ready. It clears this input
         * only when the parent value is empty and neither reload case applied. For example, an
         * empty parent with no search variables clears; an empty parent with ready variables
         * reloads.
         */
        @Override
        public void refresh() {
            boolean isHaveDsVariables = !getControl().getDbOptions().getServerSearchOptions().getVariables().isEmpty();
            boolean isFilterAutoLoad = getControl().getServerFilter().isFilterReady(null);
            boolean isHaveParentMultiChoice = StringUtils.isNotBlank(getControl().getDbOptions().getParentMultipleInputId());
            boolean isParentEmptyForMultiChoice = false;
            if (isHaveParentMultiChoice) {
                SValue parentMultichoiceValue = getParentMultichoiceValue();
                // A missing parent value counts as not empty, so it leads to a reload rather than
                // a clear.
                isParentEmptyForMultiChoice = parentMultichoiceValue != null && parentMultichoiceValue.isEmpty();
            }
            boolean isNeedUpdate = false, isNeedClear = false;

            // For parent multi-choice
            if (isHaveParentMultiChoice && !isParentEmptyForMultiChoice) {
                isNeedUpdate = true;
            } else if (isHaveDsVariables && isFilterAutoLoad) {
                isNeedUpdate = true;
            }

            if (isHaveParentMultiChoice && isParentEmptyForMultiChoice) {
                isNeedClear = true;
            }

            if (isNeedUpdate) {
                isAutoLoading = true;
                loadDataFromDataSource();
            } else if (isNeedClear) {
                // clear goes through setValue, so the text and the listeners see the emptied
                // value.
                getParentView().clear();
            }
        }

        @Override
        public void cancelLoading() {
            // do nothing
        }

        /**
         * Called from {@link SMultiChoiceView#setValue}
         */
        @Override
        public void checkByLabels(List<String> labels) {
            // Works only on rows already loaded. It scans every loaded row and checks those whose
            // label is in labels; labels with no matching row are dropped. For example, labels
            // ["A","X"] over rows A and B check only A.
            if (dataSourceAdapter != null && !dataSourceAdapter.isLoading()) {
                ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
                List<DatasourceItem> itemsToSelection = new ArrayList<DatasourceItem>();
                int currentCount = dataSourceAdapter.getCurrentCount();
                for (int i = 0; i < currentCount; i++) {
                    DatasourceItem datasourceItem = dataSourceAdapter.getItem(i);
                    if (labels.contains(transformer.getLabel(datasourceItem))) {
                        itemsToSelection.add(datasourceItem);
                    }
                }
                checkItems(itemsToSelection);
            }
        }

        /**
         * Stores the rows on the parent's current value object in place and makes their keys the
         * checked keys. It does nothing while no load has finished.
         */
        public void checkItems(List<DatasourceItem> items) {
            if (dataSourceAdapter != null && !dataSourceAdapter.isLoading()) {
                // we need just synchronize current selection
                SListValue value = getParentView().getValue();
                value.setDataSourceItems(items);
                // Lists.transform returns a lazy view over items, so the checked keys follow that
                // list.
                List<String> keys = getItemTransformer().getKeys(items);
                setCheckedKeys(keys);
            }
        }


        @Override
        protected ChooseItemTransformer<DatasourceItem> getItemTransformer() {
            // Built once with the bound field id read at first use, so later changes to that id do
            // not reach it.
            if (dsItemTransformer == null) {
                String fieldId = getControl().getDbOptions().getFieldId();
                dsItemTransformer = new DsChooseItemTransformer(fieldId);
            }
            return dsItemTransformer;
        }

        /**
         * Before building the dialog, syncs the checks from the value's stored rows, or clears
         * them when it has none, so the chooser opens with the committed selection. The view mode
         * picks the plain or the searchable layout.
         */
        private void showChoiceDialog(Collection<DatasourceItem> data, MultipleChoiceList input) {
            final MultipleChoiceList control =
                    (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControl().getControlId());
            SListValue value = getParentView().getValue();
            checkItems(value.getDataSourceItems() != null ? value.getDataSourceItems() : new ArrayList<DatasourceItem>());
            AlertDialog choiceDialog;
            if (control.getViewMode() == MultipleChoiceList.ViewMode.STANDARD) {
                choiceDialog = createStandardDialog(data, input);
            } else {
                choiceDialog = createExtendedDialog(data, input);
            }

            choiceDialog.show();
        }

        /**
         * Searchable chooser. A custom header holds a search box and, for multiple selection, a
         * row of removable chips that mirror the checked items. For single selection the chip row
         * is hidden.
         */
        private AlertDialog createExtendedDialog(final Collection<DatasourceItem> data, MultipleChoiceList input) {
            final MultipleChoiceList control = input;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<DatasourceItem> listAdapter =
                    new FilteredChoiceListAdapter<DatasourceItem>(getContext(), isMultiChoice, data, null, transformer);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.extended_multichoice_header, null);
            final FlowLayout choicesContainer = (FlowLayout) titleView.findViewById(R.id.choicesContainer);
            final TextView searchInput = (TextView) titleView.findViewById(R.id.searchInput);
            builder.setCustomTitle(titleView);
            if (input.getSelectionType() == MultipleChoiceList.SelectionType.SINGLE) {
                choicesContainer.setVisibility(View.GONE);
            }

            // The input listener is told first, then the dialog is dismissed and the checks are
            // applied. Any exception is logged rather than thrown out of the click handler.
            builder.setPositiveButton(Utils.getLocalString("okButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                UserInputListener listener = getParentView().listener;
                                if (listener != null) {
                                    listener.onUserInput();
                                }
                                dialog.dismiss();
                                onItemsSelected(listAdapter.getCheckedItems());
                            } catch (Exception exc) {
                                Log.e(TAG, "Error on choice dialog", exc);
                            }
                        }
                    }
            ).setNegativeButton(Utils.getLocalString("cancelButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.setAdapter(listAdapter, null);

            final AlertDialog alert = builder.create();
            // Placeholder shown when the list is empty. addEmptyView replaces it once the dialog
            // is shown.
            alert.getListView().setEmptyView(makeEmptyView());
            // Keeps the chip row in step with the adapter's checks; single selection shows no
            // chips.
            listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener<DatasourceItem>() {
                @Override
                public void itemCheckedChanged(final FilteredChoiceListAdapter<DatasourceItem> adapter, final int position, boolean isChecked) {
                    if (control.getSelectionType() != MultipleChoiceList.SelectionType.SINGLE) {
                        // Chips are tagged with the unfiltered item id, so the right chip is found
                        // and removed even while a search filter is active.
                        final long itemId = adapter.getNotFilteredItemId(position);
                        if (isChecked) {
                            LinearLayout choiceView = (LinearLayout) inflater.inflate(R.layout.choice_selection_item, null);
                            TextView choiceTitleView = (TextView) choiceView.findViewById(R.id.choiceTitle);
                            DatasourceItem notFilteredItem = adapter.getNotFilteredItem(position);
                            String choiceString = getItemTransformer().getLabel(notFilteredItem);
                            // Rows whose bound field is null still get a visible chip.
                            if (choiceString == null) {
                                choiceString = "Unknown";
                            }
                            choiceTitleView.setText(choiceString);
                            ImageView deleteButton = (ImageView) choiceView.findViewById(R.id.removeChoiceButton);
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Unchecks the item in the adapter by the position the chip
                                    // was created with.
                                    adapter.setNonFilteredItemCheck(position, false);
                                }
                            });
                            choiceView.setTag(itemId);
                            choicesContainer.addView(choiceView);
                        } else {
                            View choiceView = choicesContainer.findViewWithTag(itemId);
                            if (choiceView != null) {
                                choicesContainer.removeView(choiceView);
                            }
                        }
                    }
                }

                @Override
                public void choicesListChanged(FilteredChoiceListAdapter<DatasourceItem> adapter) {
                    // Rebuilds the chips from scratch: it removes them all, then re-adds one for
                    // each item the adapter reports as checked.
                    choicesContainer.removeAllViews();
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        DatasourceItem item = listAdapter.getItem(i);
                        boolean isChecked = listAdapter.isChecked(item);
                        if (isChecked) {
                            itemCheckedChanged(adapter, i, isChecked);
                        }
                    }
                }
            });
            // The dialog starts from the shared checked keys.
            listAdapter.setCheckedKeys(getCheckedKeys());
            alert.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
            // Runs after the window exists. It installs the empty view, clears the window flags
            // that stop the search box from raising the soft keyboard, and sets resize mode so the
            // keyboard shrinks the dialog instead of covering it.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    addEmptyView(alertDialog);

                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    final Button searchButton = (Button) alertDialog.findViewById(R.id.searchButton);
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String searchText = searchInput.getText().toString();
                            searchInput.setSelected(false);
                            Utils.hideKeyboard(getContext(), searchInput);
                            // Empty text removes the filter; any other text filters the list
                            // through the adapter.
                            if (StringUtils.isEmpty(searchText)) {
                                ((FilteredChoiceListAdapter<DatasourceItem>) alertDialog.getListView().getAdapter()).clearFilter();
                            } else {
                                ((FilteredChoiceListAdapter<DatasourceItem>) alertDialog.getListView().getAdapter()).filter(searchText);
                            }
                        }
                    });

                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean result = false;
                            // The keyboard's search action behaves like tapping the search button;
                            // other actions are left to the default handling.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchButton.performClick();
                                result = true;
                            }
                            return result;
                        }
                    });

                    searchInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            // Emptying the search box restores the unfiltered list right away,
                            // without pressing search.
                            if (charSequence.length() == 0) {
                                searchButton.performClick();
                                searchInput.clearFocus();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                }
            });

            // The Clear button only resets the adapter's checks. Nothing is committed until OK is
            // pressed.
            ViewGroup buttons = (ViewGroup) View.inflate(getContext(), R.layout.alert_dialog_button, null);
            final Button clearButton = (Button) buttons.findViewById(R.id.clearButton);
            clearButton.setText("Clear selection");
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FilteredChoiceListAdapter<DatasourceItem>) alert.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            alert.setView(buttons);

            return alert;
        }

        /**
         * Does nothing once the Context is gone. If the search filter is not ready, it shows a
         * message instead of querying. Otherwise it builds the where list from the search
         * conditions, adds the parent clause when a parent input is configured, and starts a new
         * adapter with this object as listener.
         */
        private void loadDataFromDataSource() {
            if (getContext() != null) {
                final MultipleChoiceList control = getControl();
                ChoiceFromDBOptions dbOptions = control.getDbOptions();
                if (!dbOptions.getServerSearchOptions().isFilterReady(null)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                            .setMessage(Utils.getLocalString("emptyRequieredSearchFilter",
                                    "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                            .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    List<WhereItem> searchQueryItems = new ArrayList<WhereItem>();
                    // Variables in the search conditions are replaced before the query is built.
                    ServerSearchConditions searchFilter = control.getDbOptions().getServerSearchOptions().replaceVariables(null);
                    searchQueryItems.addAll(searchFilter.whereItems);

                    if (StringUtils.isNotBlank(dbOptions.getParentMultipleInputId())) {
                        appendParentClauseToWhere(searchQueryItems);
                    }

                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(control.getDbOptions().getDataSourceId());
                    query.setWhereItems(searchQueryItems);
                    query.setRequestParams(control.getDbOptions().getServerSearchOptions().requestParams);
                    query.setSortOptions(control.getDbOptions().getSortOptions());
                    // Requests every matching row in one page, so a single loadMore brings the
                    // whole list.
                    query.setPageSize(Integer.MAX_VALUE);
                    query.setRequestParams(searchFilter.requestParams);

                    // The previous adapter is detached so callbacks from its load no longer reach
                    // this object, and its spinner or progress dialog is closed.
                    if (dataSourceAdapter != null) {
                        cancelDataLoading();
                    }
                    dataSourceAdapter = new DataSourceAdapter(query, requestor);
                    dataSourceAdapter.setListener(this);
                    dataSourceAdapter.loadMore();
                }
            }
        }

        /**
         * Appends a bracketed OR group that limits rows to children of the parent's selected rows.
         * For example, parent rows with parent-id values 7 and 9 add "( child = 7 OR child = 9 )",
         * joined with AND to the earlier conditions. Parent rows flagged deleted are skipped.
         * Failures are logged, and the query still runs with whatever was built.
         */
        private void appendParentClauseToWhere(List<WhereItem> searchQueryItems) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            MultipleChoiceList parentInput = (MultipleChoiceList) SnappiiApplication.getConfig()
                    .getControlById(dbOptions.getParentMultipleInputId());
            final SValue sValue = getParentMultichoiceValue();
            if (sValue != null && sValue instanceof SListValue && ((SListValue) sValue).getDataSourceItems() != null) {
                List<DatasourceItem> parentDatasourceItems = getParentDatasourceItems((SListValue) sValue);
                try {
                    Relationship relationship = RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentInput.getDbOptions().getDataSourceId());
                    // The relationship maps the parent's id field to this source's child id field.
                    String parentIdField = relationship.getParentIdField();
                    DataField field = SnappiiApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId()).getFieldById(relationship.getChildIdField());
                    searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                    for (DatasourceItem parentItem : parentDatasourceItems) {
                        if (!parentItem.isSnappiiIsDeleted()) {
                            String searchKey = parentItem.getValues().get(parentIdField).getTextValue();
                            WhereItem queryItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, searchKey, "OR");
                            searchQueryItems.add(queryItem);
                        }
                    }
                    searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            } else {
                // Without stored parent rows no clause is added, so the query is not limited by
                // the parent.
                Log.d(TAG, "Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
            }
        }

        /**
         * Maps each string in the parent's data to a stored parent row whose bound field equals
         * it, using each row at most once. Strings with no match are fetched from the parent's
         * data source. For example, data ["A","B"] with only row A stored returns A plus whatever
         * the fetch finds for "B".
         */
        private List<DatasourceItem> getParentDatasourceItems(SListValue parentValue) {
            ChoiceFromDBOptions dbOptions = getControl().getDbOptions();
            MultipleChoiceList parentInput = (MultipleChoiceList) SnappiiApplication.getConfig()
                    .getControlById(dbOptions.getParentMultipleInputId());
            int parentDataSourceId = parentInput.getDbOptions().getDataSourceId();
            RelationshipUtils.getCommonRelationship(dbOptions.getDataSourceId(), parentDataSourceId);

            List<DatasourceItem> parentSelectResult = new ArrayList<>();
            List<String> freeValues = new ArrayList<>();

            DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDataSourceId).getFieldById(parentInput.getDbOptions().getFieldId());
            for (String key : parentValue.getData()) {
                boolean isFound = false;
                for (DatasourceItem dsItem : parentValue.getDataSourceItems()) {
                    if (((String) dsItem.getRawValues().get(parentField.getId())).equals(key)) {
                        if (!parentSelectResult.contains(dsItem)) {
                            parentSelectResult.add(dsItem);
                            isFound = true;
                            break;
                        }
                    }
                }
                if (!isFound) {
                    freeValues.add(key);
                }
            }
            if (!freeValues.isEmpty()) {
                parentSelectResult.addAll(
                        getParentItemsByValues(parentInput.getDbOptions(), freeValues)
                );
            }
            return parentSelectResult;
        }

        /**
         * Reads the parent input's value from the form's current value by control id. It may be
         * null when no value exists for that id.
         */
        private SValue getParentMultichoiceValue() {
            return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(getControl().getDbOptions().getParentMultipleInputId());
        }

        /**
         * Runs a blocking select on the caller's thread against the parent's data source, with the
         * parent's own search conditions plus an OR group over the given strings. On failure it
         * returns an empty list, so those strings simply add no rows to the filter.
         */
        private Collection<DatasourceItem> getParentItemsByValues(ChoiceFromDBOptions parentDbOptions, List<String> freeValues) {
            List<WhereItem> parentSearchItems = new ArrayList<>();
            ServerSearchConditions parentSearchFilter = parentDbOptions.getServerSearchOptions().replaceVariables(null);
            parentSearchItems.addAll(parentSearchFilter.whereItems);
            DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentDbOptions.getDataSourceId()).getFieldById(parentDbOptions.getFieldId());
            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            for (String key : freeValues) {
                WhereItem searchItem = new WhereItem(parentField, AdvancedSearchCondition.EQUALS, key, "OR");
                parentSearchItems.add(searchItem);
            }
            parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

            SelectDataQuery parentSearchQuery = new SelectDataQuery();
            parentSearchQuery.setWhereItems(parentSearchItems);
            parentSearchQuery.setRequestParams(parentSearchFilter.requestParams);
            parentSearchQuery.setDataSourceId(parentDbOptions.getDataSourceId());
            parentSearchQuery.setSortOptions(parentDbOptions.getSortOptions());
            parentSearchQuery.setPageSize(Integer.MAX_VALUE);

            List<DatasourceItem> items;
            try {
                DataSourceSelectResult parentSelectResult = DataSourceManager.getInstance().selectSync(parentSearchQuery);
                items = parentSelectResult.getItems();
            } catch (Exception e) {
                Log.e(TAG, "Cannot select from parent", e);
                items = Collections.emptyList();
            }
            return items;
        }

        /**
         * Requires a non-null adapter. Clearing the listener makes any later callbacks of that
         * load land nowhere.
         */
        private void cancelDataLoading() {
            dataSourceAdapter.setListener(null);
            getParentView().showInternalProgress(false);
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onItemsSelected(List<DatasourceItem> selectedItems) {
            super.onItemsSelected(selectedItems);
            final SListValue value = getParentView().getValue();
            value.setDataSourceItems(selectedItems);
            getItemTransformer().getLabels(selectedItems);
            value.setData(getSelectedItemsFromDSItems(value.getDataSourceItems()));
            value.setEmpty(selectedItems.isEmpty());
            getParentView().setValue(value);
        }

        /**
         * Reads the raw bound-field value of each row, in row order, into a new list.
         */
        private List<String> getSelectedItemsFromDSItems(List<DatasourceItem> data) {
            String fieldName = getControl().getDbOptions().getFieldId();
            List<String> result = new ArrayList<>();
            for (DatasourceItem item : data) {
                String value = item.getRawValues().get(fieldName);
                result.add(value);
            }
            return result;
        }

        @Override
        public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
        }

        @Override
        public void onDataLoadingStarted(final DataSourceAdapter dataSourceAdapter) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(true);
            } else {
                try {
                    dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"),
                            true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    dataSourceAdapter.setListener(null);
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
            final List<DatasourceItem> newItems = new ArrayList<DatasourceItem>();
            final int totalCount = dataSourceAdapter.getCurrentCount();
            final String boundFieldId = getControl().getDbOptions().getFieldId();
            if (StringUtils.isEmpty(boundFieldId) || "_nodata_".equals(boundFieldId)) {
                Log.e(TAG, "Empty bound fieldId. Can't show any data");
                if (!isAutoLoading) {
                    // show empty list
                    showChoiceDialog(newItems, getControl());
                    try {
                        // dialog can be null if showing it failed earlier; the catch covers that.
                        dialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    getParentView().showInternalProgress(false);
                }

                return;
            }
            for (int i = 0; i < totalCount; i++) {
                newItems.add(dataSourceAdapter.getItem(i));
            }

            // Auto load: reselects rows whose key is among the checked keys. If none match, it
            // falls back to the displayed text split by the delimiter. For example, checked keys
            // empty, text "A;B" with delimiter ";" and rows A, B, C select A and B.
            if (isAutoLoading) {


                final List<DatasourceItem> selectedItems = new ArrayList<>();
                final List<String> checkedKeys = getCheckedKeys();
                ChooseItemTransformer<DatasourceItem> transformer = getItemTransformer();
                for (DatasourceItem newItem : newItems) {
                    String key = transformer.getKey(newItem);
                    if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(checkedKeys, key)) {
                        selectedItems.add(newItem);
                    }
                }
                final SListValue value = getParentView().getValue();
                if (selectedItems.isEmpty()) {
                    String txtValue = value.getTextValue();
                    if (!txtValue.isEmpty()) {
                        final String delimiter = getControl().getDelimiter();
                        // The delimiter is quoted for String.split, so it matches the literal text
                        // that setValue joins with, even a "|" or ".".
                        final String[] stringValuesArray = txtValue.split(Pattern.quote(delimiter));
                        for (DatasourceItem newItem : newItems) {
                            String key = transformer.getKey(newItem);
                            if (com.solrafen.snappii.utils.StringUtils.containsTrimSpaces(stringValuesArray, key)) {
                                selectedItems.add(newItem);
                            }
                        }
                    }
                }

                if (selectedItems.isEmpty()) {
                    selectedItems.clear();
                }

                // Rows with no match leave the value empty, which also clears the text through
                // setValue.
                value.setDataSourceItems(selectedItems);
                value.setData(transformer.getLabels(selectedItems));
                value.setEmpty(selectedItems.isEmpty());
                getParentView().setValue(value);
                // Runs after setValue so the checks reflect the reselected rows now that loading
                // is done.
                checkItems(selectedItems);
                getParentView().showInternalProgress(false);
            } else {
                // User load: the chooser is shown before the progress dialog is dismissed.
                showChoiceDialog(newItems, getControl());
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

        }

        @Override
        public void onDataLoadingError(final Exception e) {
            if (isAutoLoading) {
                getParentView().showInternalProgress(false);
            } else {
                try {
                    dialog.dismiss();
                } catch (Exception e1) {
                    Log.e(TAG, e.toString(), e1);
                }
                String message = e.getMessage();
                if (StringUtils.isEmpty(message)) {
                    message = Utils.getLocalString("noInternetConnection", "No internet connection");
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Label and key are both the row's raw value in the bound field, so checked keys and
         * displayed strings are the same text.
         */
        private static final class DsChooseItemTransformer implements ChooseItemTransformer<DatasourceItem> {
            private String fieldId;

            public DsChooseItemTransformer(String fieldId) {
                this.fieldId = fieldId;
            }

            @Override
            public String getLabel(DatasourceItem item) {
                return item.getRawValues().get(fieldId);
            }

            @Override
            public String getKey(DatasourceItem item) {
                return getLabel(item);
            }

            @Override
            public List<String> getLabels(List<DatasourceItem> selectedItems) {
                // Lazy Guava view; labels are computed each time an element is read.
                return Lists.transform(selectedItems, new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getLabel(input);
                    }
                });
            }

            @Override
            public List<String> getKeys(List<DatasourceItem> selectedItems) {
                return Lists.transform(selectedItems, new Function<DatasourceItem, String>() {
                    @Override
                    public String apply(DatasourceItem input) {
                        return getKey(input);
                    }
                });
            }
        }


    }


    /**
     * Base Implementation to choice data source from different source
     *
     * @param <T> item type
     */
    static abstract class AbstractChoicesSource<T> {
        /**
         * Checked state shared between the current value and the dialogs. It starts empty and is
         * replaced as a whole, never merged.
         */
        private List<String> checkedKeys = new ArrayList<>();
        /**
         * Held weakly so this strategy does not keep the Context reachable.
         */
        private WeakReference<Context> contextRef;
        private MultipleChoiceList control;
        private SMultiChoiceView parentView;


        public AbstractChoicesSource(Context context, MultipleChoiceList control, SMultiChoiceView multiChoiceView) {
            this.contextRef = new WeakReference<Context>(context);
            this.control = control;
            this.parentView = multiChoiceView;
        }

        protected MultipleChoiceList getControl() {
            return control;
        }

        protected Context getContext() {
            // Either branch yields what the reference currently holds, which is null once the
            // Context has been collected.
            return contextRef.isEnqueued() && contextRef.get() == null ? null : contextRef.get();
        }

        protected SMultiChoiceView getParentView() {
            return parentView;
        }

        public abstract void showDialog(Set<String> data);

        public abstract void refresh();

        public abstract void cancelLoading();

        public abstract void checkByLabels(List<String> value);

        protected abstract ChooseItemTransformer<T> getItemTransformer();

        /**
         * Plain chooser. OK notifies the input listener and applies the adapter's checked items
         * through onItemsSelected; Cancel leaves everything as it was. The list starts from the
         * shared checked keys and gets an empty-state view once shown.
         */
        protected AlertDialog createStandardDialog(final Collection<T> data, MultipleChoiceList control) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final boolean isMultiChoice = control.getSelectionType() == MultipleChoiceList.SelectionType.MULTIPLE;
            final ChooseItemTransformer<T> transformer = getItemTransformer();
            final FilteredChoiceListAdapter<T> listAdapter =
                    new FilteredChoiceListAdapter<T>(getContext(), isMultiChoice, data, null, transformer);
            builder.setTitle(Utils.getLocalString("choicesButtonTitle"));

            builder.setPositiveButton(Utils.getLocalString("okButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                UserInputListener listener = getParentView().listener;
                                if (listener != null) {
                                    listener.onUserInput();
                                }
                                dialog.dismiss();
                                List<T> checkedItems = listAdapter.getCheckedItems();
                                // Subclasses override onItemsSelected to write the selection into
                                // the value.
                                onItemsSelected(checkedItems);
                            } catch (Exception exc) {
                                Log.e(TAG, "Error on choice dialog", exc);
                            }
                        }
                    }
            ).setNegativeButton(Utils.getLocalString("cancelButton"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.setAdapter(listAdapter, null);
            final AlertDialog alert = builder.create();
            alert.getListView().setEmptyView(makeEmptyView());
            listAdapter.setCheckedKeys(getCheckedKeys());
            alert.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                }
            });
            ViewGroup buttons = (ViewGroup) View.inflate(getContext(), R.layout.alert_dialog_button, null);
            final Button clearButton = (Button) buttons.findViewById(R.id.clearButton);
            // The Clear button only resets the adapter's checks; the clearing takes effect only
            // when OK is pressed.
            clearButton.setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FilteredChoiceListAdapter<String>) alert.getListView().getAdapter()).setCheckedKeys(null);
                }
            });
            alert.setView(buttons);
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    addEmptyView(alertDialog);
                }
            });
            return alert;
        }

        /**
         * Records the keys of the confirmed items, in order, so the next dialog opens with them
         * checked.
         */
        protected void onItemsSelected(List<T> selectedItems) {
            final ArrayList<String> keys = getKeysForItems(selectedItems);
            setCheckedKeys(keys);
        }

        private ArrayList<String> getKeysForItems(List<T> selectedItems) {
            final ArrayList<String> keys = new ArrayList<String>();
            ChooseItemTransformer<T> transformer = getItemTransformer();
            for (T selectedItem : selectedItems) {
                String key = transformer.getKey(selectedItem);
                keys.add(key);
            }
            return keys;
        }

        /**
         * Inflated against the parent view for layout params but not attached to it; the caller
         * decides where it goes.
         */
        protected View makeEmptyView() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View emptyView = inflater.inflate(R.layout.multichoice_empty_view, getParentView(), false);
            ((TextView) emptyView.findViewById(R.id.multichoice_empty_text_view)).setText("No data");

            return emptyView;
        }

        /**
         * Attaches the empty view beside the list so it can actually be displayed, then registers
         * it. This replaces the unattached one set when the dialog was created.
         */
        protected void addEmptyView(AlertDialog dialog) {
            View emptyView = makeEmptyView();
            ((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
            dialog.getListView().setEmptyView(emptyView);
        }


        /**
         * Stored as given without copying. Callers pass adapter lists, lazy transform views or the
         * value's own data.
         */
        void setCheckedKeys(List<String> checkedKeys) {
            this.checkedKeys = checkedKeys;
        }

        List<String> getCheckedKeys() {
            return checkedKeys;
        }

    }

}
