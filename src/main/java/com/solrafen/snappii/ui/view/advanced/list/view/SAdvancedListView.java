/*
 * Builds, in its constructor, a toolbar with search, add, pay, edit and sort buttons as the
 * control allows, then a RecyclerView of cells and an empty message, and for split-screen
 * galleries a detail pane. It then loads the first page at once. Each reload replaces the
 * DataSourceAdapter with one built from the current query. Scrolling near the end asks that
 * adapter for more, and its callbacks append items and toggle the empty message. Taps on cells go
 * through the CellViewHolder.Listener methods. What happens depends on the adapter's state
 * (selection, edit or none) and on the kind of control. For table selections the checked records
 * are rebuilt into this view's value after every change.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.calendar.CalendarListeners;
import com.solrafen.snappii.calendar.SelectActionDialog;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.AppTheme;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.fragments.SortFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The view of an advanced list, gallery or table selection: it loads the records of the control's
 * data source page by page through DataSourceManager (filtered by the control's server filter, the
 * user's advanced and simple search, ordered by the checked sort options), shows each in a custom
 * cell, and lets the user open a record's detail form, check records (table selection), add, edit
 * and delete records as the control permits, and sort.
 */
public class SAdvancedListView extends SBaseListView implements CellViewHolder.Listener, CellViewAdapter.EditPermissions,
        DataSourceAdapter.Listener, DataSourceInvalidateListener, Refreshable, SClickable {

    private static final String TAG = SAdvancedListView.class.getSimpleName();
    /** Load the next page when the last laid out item is this close to the end. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    /**
     * Passed on to every DataSourceAdapter, cell holder factory and detail view that this view
     * creates.
     */
    private final NewSnappiiRequestor requestor;
    private final CellViewAdapter cellAdapter;
    private final SAdvancedListSubViewBase subView;
    private final TextView emptyView;
    /**
     * Stays null except for split-screen galleries; createSubView sets it, and the constructor
     * adds it below the list only when it is set.
     */
    private FrameLayout detailContainer;
    private DataSourceAdapter dataSourceAdapter;
    private InvalidateListener invalidateListener;
    private SButtonListener sButtonListener;
    /**
     * The simple search text. A non-blank value adds the contains-in-any-field group that
     * buildQuery builds.
     */
    private String searchQuery = "";
    /** Hash codes of the records a table selection value given by setValue holds. */
    private Set<Integer> restoredHashCodes;
    /**
     * Makes sure the invalidate listener is registered once per attachment and unregistered only
     * when it was registered.
     */
    private boolean registered;

    public SAdvancedListView(Context context, AdvancedControl control, NewSnappiiRequestor requestor) {
        super(context, control);
        this.requestor = requestor;

        // The value is set before anything else, so that a table selection holds an
        // STableSelectionValue even before any record is checked.
        if (control instanceof TableSelectionControl) {
            value = new STableSelectionValue(getControlId());
        }

        buildToolbar();

        // Calendars get plain text event cells; every other control gets custom cells built from
        // its cell form.
        CellViewHolderFactory holderFactory = control instanceof CalendarButton
                ? new EventCellViewHolderFactory((CalendarButton) control)
                : new CustomCellViewHolderFactory(control, new SViewFactory(context, requestor), requestor, new ListBackgroundProvider());
        cellAdapter = new CellViewAdapter(holderFactory, R.layout.advanced_list_cell, getControlId(), this);
        cellAdapter.setHolderListener(this);
        // A table selection stays in selection state from the start, so every cell shows its check
        // box.
        if (control instanceof TableSelectionControl) {
            cellAdapter.setState(CellViewState.SELECTION);
        }

        subView = createSubView(context);
        subView.setAdapter(cellAdapter);
        // Every scroll event may start loading the next page; loadMoreIfNeeded decides whether one
        // is due.
        subView.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                loadMoreIfNeeded();
            }
        });

        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        if (control instanceof AdvancedListControl) {
            emptyView.setText(((AdvancedListControl) control).getEmptyDataMessage());
        }

        FrameLayout listFrame = new FrameLayout(context);
        listFrame.addView(subView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listFrame.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The list frame gets weight 1 and height 0 in the layout, and so does the detail pane
        // when it is added, so the two share the space equally.
        addView(listFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        if (detailContainer != null) {
            addView(detailContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }

        // The first page is asked for while the view is still being built, before it is attached
        // or registered for invalidation.
        reload();
    }

    private SAdvancedListSubViewBase createSubView(Context context) {
        final AdvancedControl control = getControl();
        SAdvancedListSubViewBase view;
        if (control instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl gallery = (AdvancedGalleryControl) control;
            // More than one column turns the gallery into a grid; a split screen is made only for
            // one-column galleries that show the detail on scroll.
            if (gallery.getColumnsCount() > 1) {
                view = new ListSubView(context, gallery.getColumnsCount());
            } else if (gallery.isShowDetailOnScroll()) {
                SGallerySplitScreenSubView splitView = new SGallerySplitScreenSubView(context, true,
                        new SGallerySplitScreenSubView.SelectItemListener() {
                            @Override
                            public void itemSelected(int index) {
                                showDetailInline(index);
                            }
                        });
                // A cell width of 0 or less falls back to 1.
                splitView.setItemWidth(control.getCellViewWidth() > 0 ? control.getCellViewWidth() : 1);
                detailContainer = new FrameLayout(context);
                view = splitView;
            } else {
                view = new SGalleryHorizontalSubView(context);
            }
        } else {
            view = new ListSubView(context, 1);
        }
        // init must run before the view is returned, because it sets the layout manager that
        // getLastVisiblePosition relies on.
        view.init();
        view.setInnerScrollEnabled(true);
        return view;
    }

    private void buildToolbar() {
        AdvancedControl control = getControl();
        if (control instanceof AdvancedListControl) {
            AdvancedListControl listControl = (AdvancedListControl) control;
            if (listControl.isSearchable() && listControl.isShowSimpleSearch()) {
                addSearchBar();
            }
            // The add button needs both the permission and an add form id.
            if (listControl.isUserHasAddPermission() && StringUtils.isNotBlank(listControl.getAddFormControlId())) {
                addToolbarButton(Utils.getLocalString("addButton", "Add"), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddForm();
                    }
                });
            }
            // The pay button needs both the flag and a payment form id; it opens that form with no
            // record.
            if (control instanceof ShoppingCart && ((ShoppingCart) control).isShowPayButton()
                    && StringUtils.isNotBlank(((ShoppingCart) control).getPaymentFormCtrlId())) {
                // The cart is paid in its payment form.
                addToolbarButton(Utils.getLocalString(getContext(), "paymentButtonLabel", R.string.paymentButtonLabel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SnappiiApplication.getFormManager().pushForm(new SFormValue(((ShoppingCart) getControl()).getPaymentFormCtrlId()));
                    }
                });
            }
            // Editing needs both the update permission and an update form id. Deleting needs only
            // the permission, since each record's key is checked later in isAllowItemDelete.
            boolean canEdit = listControl.isUserHasUpdatePermission() && StringUtils.isNotBlank(listControl.getUpdateFormControlId());
            // Table selections get no edit button: their cells stay in selection state, and the
            // edit button would switch them to edit state.
            if ((canEdit || listControl.isUserHasDeletePermission()) && !(control instanceof TableSelectionControl)) {
                addToolbarButton(Utils.getLocalString("editButton", "Edit"), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEditMode();
                    }
                });
            }
        }
        // Sorting is offered only with an Activity context, since showSortDialog casts the context
        // to Activity to get its fragment manager.
        if (control.isSortable() && control instanceof AdvancedControlBase && getContext() instanceof Activity) {
            addToolbarButton(Utils.getLocalString("sortButton", "Sort"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortDialog();
                }
            });
        }
    }

    private void addToolbarButton(String text, OnClickListener clickListener) {
        Button button = new Button(getContext());
        button.setText(text);
        // as wide as the word, so that the search box keeps room for its hint
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(clickListener);
        toolbar.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The toolbar is shown as soon as it holds at least one button.
        toolbar.setVisibility(VISIBLE);
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        this.sButtonListener = listener;
    }

    // ---- loading ----

    /**
     * Drops the loaded records and loads the first page again.
     */
    public void reload() {
        // The old adapter is detached as a listener before it is replaced, so this view stops
        // taking its callbacks.
        if (dataSourceAdapter != null) {
            dataSourceAdapter.setListener(null);
        }
        // The cells are emptied at once, so records of the previous query or search never stay on
        // screen while the first new page loads.
        cellAdapter.setItems(Collections.<DatasourceItem>emptyList());
        dataSourceAdapter = new DataSourceAdapter(buildQuery(), requestor);
        dataSourceAdapter.setListener(this);
        dataSourceAdapter.loadMore();
    }

    /**
     * The select of the list's records: the data source, the server filter and advanced search of
     * the control, the simple search text (matched with CONTAINS in any field, the fields joined
     * with OR inside brackets) and the checked client sort options, else the control's sort
     * options.
     */
    SelectDataQuery buildQuery() {
        AdvancedControl control = getControl();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        // A table selection that selects all on load asks for one page of Integer.MAX_VALUE rows.
        // The whole data source then arrives in one page, so every record can be checked.
        boolean showAll = control instanceof TableSelectionControl && ((TableSelectionControl) control).isSelectAllOnLoad();
        query.setPageSize(showAll ? Integer.MAX_VALUE : SelectDataQuery.DEFAULT_PAGE_SIZE);

        List<SortOption> sortOptions = new ArrayList<>();
        if (control instanceof AdvancedControlBase && ((AdvancedControlBase) control).getClientSortOptions() != null) {
            for (SortOption option : ((AdvancedControlBase) control).getClientSortOptions()) {
                if (option.isChecked()) {
                    sortOptions.add(option);
                }
            }
        }
        // The control's own sort options apply only when no client sort option is checked.
        if (sortOptions.isEmpty() && control instanceof AdvancedListControl) {
            sortOptions.addAll(((AdvancedListControl) control).getSortOptions());
        }
        // A calendar with an event start field always sorts by that field, ascending, whatever
        // options were picked above.
        if (control instanceof CalendarButton && StringUtils.isNotBlank(((CalendarButton) control).getEventStartFieldId())) {
            // Events are listed by start.
            sortOptions.clear();
            sortOptions.add(new SortOption(((CalendarButton) control).getEventStartFieldId(), SortOption.ASC, true));
        }
        query.setSortOptions(sortOptions);

        if (control instanceof AdvancedListControl) {
            AdvancedListControl listControl = (AdvancedListControl) control;
            // The server filter and then the advanced search conditions are added to the query
            // before the simple search group.
            listControl.assignSearchFilter(query);
            if (listControl.getServerSearchOptions() != null) {
                listControl.getServerSearchOptions().assignToQuery(null, query);
            }
        }
        // For example, a search for "ab" over fields A and B appends: a left bracket joined with
        // AND, then A CONTAINS "ab" with OR, B CONTAINS "ab" with OR, then a right bracket joined
        // with AND. The text then only has to match one field. A data source with no fields adds
        // no search condition.
        if (StringUtils.isNotBlank(searchQuery)) {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
            if (dataSource != null && dataSource.getFields() != null && !dataSource.getFields().isEmpty()) {
                List<WhereItem> whereItems = new ArrayList<>(query.getWhereItems());
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
                for (DataField field : dataSource.getFields()) {
                    whereItems.add(new WhereItem(field, AdvancedSearchCondition.CONTAINS, searchQuery, "OR"));
                }
                whereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
                query.setWhereItems(whereItems);
            }
        }
        return query;
    }

    private void loadMoreIfNeeded() {
        int last = subView.getLastVisiblePosition();
        // Example with 20 items loaded: last visible position 15 is at least 20 - 5, so the next
        // page is asked for; position 14 is not. The isLoading check keeps a page from being asked
        // for twice while one is on its way.
        if (dataSourceAdapter != null && !dataSourceAdapter.isLoading() && last != RecyclerView.NO_POSITION
                && last >= cellAdapter.getItemCount() - LOAD_MORE_THRESHOLD) {
            dataSourceAdapter.loadMore();
        }
    }

    /**
     * The adapter dropped its cached records, so the cells are emptied to match.
     */
    @Override
    public void onCacheReset(DataSourceAdapter adapter) {
        cellAdapter.setItems(Collections.<DatasourceItem>emptyList());
    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter adapter) {
        // The empty message is hidden while loading; onDataLoaded or onDataLoadingError shows it
        // again if there are still no items.
        emptyView.setVisibility(GONE);
    }

    @Override
    public void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> newItems) {
        cellAdapter.addItems(newItems);
        // Checks restored by setValue are applied again after each page, so that records which
        // arrive in later pages are checked too.
        applyRestoredChecks();
        AdvancedControl control = getControl();
        // Select-all on load checks every loaded record only in multiple-selection mode, and it
        // writes the new value right away.
        if (control instanceof TableSelectionControl && ((TableSelectionControl) control).isSelectAllOnLoad()
                && ((TableSelectionControl) control).getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE) {
            cellAdapter.setAllChecked(true);
            updateSelectionValue();
        }
        emptyView.setVisibility(cellAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    @Override
    public void onDataLoadingError(Exception e) {
        Log.e(TAG, "Cannot load list " + getControlId(), e);
        emptyView.setVisibility(cellAdapter.getItemCount() == 0 ? VISIBLE : GONE);
        String message = e.getMessage();
        // An exception without a message is reported as a lost connection.
        if (StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("noInternetConnection", "No internet connection");
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSearch(String query) {
        searchQuery = query;
        reload();
    }

    @Override
    public void refresh() {
        reload();
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // post puts the reload on the view's UI thread queue, whatever thread the invalidation
        // callback came on.
        post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag keeps the listener from being registered twice when the view is attached again.
        if (!registered) {
            DataSourceManager.getInstance().registerInvalidateListener(this, getControl().getDataSourceId());
            registered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (registered) {
            DataSourceManager.getInstance().unregisterInvalidateListener(this, getControl().getDataSourceId());
            registered = false;
        }
        super.onDetachedFromWindow();
    }

    // ---- permissions ----

    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        AdvancedControl control = getControl();
        return control instanceof AdvancedListControl && ((AdvancedListControl) control).isUserHasUpdatePermission()
                && StringUtils.isNotBlank(((AdvancedListControl) control).getUpdateFormControlId());
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        AdvancedControl control = getControl();
        // Only records with a primary key can be deleted, because deleteItem builds the remove
        // query from that key.
        return control instanceof AdvancedListControl && ((AdvancedListControl) control).isUserHasDeletePermission()
                && item.getPrimaryKey() != null;
    }

    private void toggleEditMode() {
        cellAdapter.setState(cellAdapter.getState() == CellViewState.EDIT ? CellViewState.NONE : CellViewState.EDIT);
    }

    // ---- cell events ----

    private DatasourceItem itemOf(CellViewHolder holder) {
        // NO_POSITION means the holder is not bound to an item, for example while it is being
        // removed. Both that case and a position past the end give null, so no event acts on a
        // stale cell.
        int position = holder.getAdapterPosition();
        return position == RecyclerView.NO_POSITION || position >= cellAdapter.getItemCount() ? null : cellAdapter.getItem(position);
    }

    @Override
    public void onClick(CellViewHolder holder) {
        DatasourceItem item = itemOf(holder);
        if (item == null) {
            return;
        }
        // Selection state comes first, so a tap checks or unchecks. Next, calendars show the event
        // actions. Otherwise a tap opens the detail only when no overlay is shown; in edit state,
        // taps on a cell do nothing.
        if (cellAdapter.getState() == CellViewState.SELECTION) {
            setItemChecked(item, !cellAdapter.isChecked(item));
        } else if (getControl() instanceof CalendarButton) {
            showEventActions(item);
        } else if (cellAdapter.getState() == CellViewState.NONE) {
            openDetailForm(item);
        }
    }

    @Override
    public void onCheckChanged(CellViewHolder holder, boolean isChecked) {
        DatasourceItem item = itemOf(holder);
        if (item != null) {
            setItemChecked(item, isChecked);
        }
    }

    @Override
    public void onEditClick(CellViewHolder holder) {
        DatasourceItem item = itemOf(holder);
        if (item != null && isAllowItemEdit(item)) {
            SFormValue formValue = new SFormValue(((AdvancedListControl) getControl()).getUpdateFormControlId());
            // This is the same mode that the calendar's edit action sets on its form value.
            formValue.setMode(2);
            formValue.setDatasourceItem(item);
            // The parent control id links the pushed form back to this list.
            formValue.setParentControlId(getControlId());
            SnappiiApplication.getFormManager().pushForm(formValue);
        }
    }

    @Override
    public void onDeleteClick(CellViewHolder holder) {
        final DatasourceItem item = itemOf(holder);
        if (item == null || !isAllowItemDelete(item)) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("deleteRecordConfirmation", "Delete this record?"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is deleted until the user confirms; Cancel just closes the
                        // dialog.
                        deleteItem(item);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    @Override
    public void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view) {
        // Buttons inside a cell are passed on to the listener given by setSButtonClickListener,
        // without the cell or its value.
        if (sButtonListener != null) {
            sButtonListener.onSButtonClick(view);
        }
    }

    private void setItemChecked(DatasourceItem item, boolean checked) {
        // The user's choice replaces a restored selection.
        restoredHashCodes = null;
        AdvancedControl control = getControl();
        // Every selection mode other than MULTIPLE counts as single, so checking one record
        // unchecks the others.
        boolean single = control instanceof TableSelectionControl
                && ((TableSelectionControl) control).getSelectionMode() != TableSelectionControl.SelectionMode.MULTIPLE;
        cellAdapter.setChecked(item, checked, single);
        updateSelectionValue();
    }

    /**
     * A table selection's value holds one row per checked record: the record's fields mapped onto
     * the inputs named in the control's data mapping (in the kind each input holds), the record, and the record's hash code.
     */
    private void updateSelectionValue() {
        if (!(getControl() instanceof TableSelectionControl)) {
            return;
        }
        TableSelectionControl control = (TableSelectionControl) getControl();
        STableSelectionValue selectionValue = new STableSelectionValue(getControlId());
        for (DatasourceItem item : cellAdapter.getCheckedItems()) {
            // Rows use the control's table input id when it is set, else the control's own id.
            SFormValue row = new SFormValue(StringUtils.isNotBlank(control.getTableInputId()) ? control.getTableInputId() : getControlId());
            for (SValue rowValue : DataSourceUtils.getSValues(control.getDataSourceId(), control.getFields(), item.getValues())) {
                row.addControlValue(rowValue);
            }
            row.setDatasourceItem(item);
            // Each row is stored with the hash code of the record's key; setValue matches restored
            // rows with this same number. For example, primary key "17" gives "17".hashCode(),
            // which is 1574.
            selectionValue.addRow(row, CellViewAdapter.keyOf(item).hashCode());
        }
        // A selection with no rows is marked empty.
        selectionValue.setEmpty(selectionValue.getRows().isEmpty());
        value = selectionValue;
        notifyValueChanged();
    }

    /**
     * A table selection value given from outside (e.g. a restored form) checks the loaded records
     * whose hash codes it holds.
     */
    @Override
    public void setValue(SValue value) {
        if (getControl() instanceof TableSelectionControl) {
            // For a table selection, a value of any other type is ignored entirely, and the view's
            // value stays as it was.
            if (!(value instanceof STableSelectionValue)) {
                return;
            }
            // The hash codes are copied into a set of their own. Records loaded now are checked at
            // once, and records loaded later are checked by onDataLoaded.
            restoredHashCodes = new HashSet<>(((STableSelectionValue) value).getItemsHashCodes());
            applyRestoredChecks();
        }
        super.setValue(value);
    }

    private void applyRestoredChecks() {
        // Nothing to restore; this also keeps the loop from running after the user has made a
        // choice.
        if (restoredHashCodes == null || restoredHashCodes.isEmpty()) {
            return;
        }
        for (DatasourceItem item : cellAdapter.getItems()) {
            if (restoredHashCodes.contains(CellViewAdapter.keyOf(item).hashCode()) && !cellAdapter.isChecked(item)) {
                // Single is false here, so restoring several records never unchecks the ones
                // restored before. Records already checked are skipped.
                cellAdapter.setChecked(item, true, false);
            }
        }
    }

    // ---- navigation ----

    private void openDetailForm(DatasourceItem item) {
        // The cases are tried in order: address lists, card lists, report lists without a detail
        // form, and then the detail form, if it is configured.
        if (getControl() instanceof AdvancedAddressList) {
            // The saved addresses are opened to pick one: the choice goes back to the address
            // input's form as "<input id>_list" (SELECT_ADDRESS_FROM_LIST in FormView).
            Map<String, String> raw = item.getRawValues();
            // The chosen address comes from the record's raw columns Line1, Line2, City, State,
            // Country and Zip. A missing column gives null.
            SAddressInputValue choice = new SAddressInputValue(getControl().getControlId() + "_list");
            choice.setAddress(new SAddressInputValue.Address(raw.get("Line1"), raw.get("Line2"), raw.get("City"),
                    raw.get("State"), raw.get("Country"), raw.get("Zip")));
            SFormValue result = new SFormValue(getControlId());
            result.addControlValue(choice);
            // The list is closed and the choice is returned to the form below, instead of a detail
            // form being opened.
            SnappiiApplication.getFormManager().popForm(result, true);
            return;
        }
        if (getControl() instanceof AdvancedCardList) {
            // The saved cards are opened from a card input to pick one (SELECT_CREDIT_CARD_FROM_LIST).
            Map<String, String> raw = item.getRawValues();
            // The card is built field by field from the record's raw columns, then returned the
            // same way as an address.
            SCardInputValue.CreditCard card = new SCardInputValue.CreditCard();
            card.setNumber(raw.get("Number"));
            card.setExpMonth(raw.get("ExpMonth"));
            card.setExpYear(raw.get("ExpYear"));
            card.setCvc(raw.get("CvcCode"));
            card.setCardholderName(raw.get("CardholderName"));
            card.setBrand(raw.get("Brand"));
            card.setStripeId(raw.get("StripeId"));
            SCardInputValue choice = new SCardInputValue(getControl().getControlId() + "_list");
            choice.setCreditCard(card);
            SFormValue result = new SFormValue(getControlId());
            result.addControlValue(choice);
            SnappiiApplication.getFormManager().popForm(result, true);
            return;
        }
        if (getControl() instanceof FormReportList && StringUtils.isBlank(getControl().getDetailViewControlId())) {
            openReport(item);
            return;
        }
        String detailId = getControl().getDetailViewControlId();
        // A detail id that is blank or names no control in the config makes the tap do nothing.
        if (StringUtils.isBlank(detailId) || SnappiiApplication.getConfig().getControlById(detailId) == null) {
            return;
        }
        SFormValue formValue = new SFormValue(detailId);
        formValue.setDatasourceItem(item);
        formValue.setParentControlId(getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * A calendar event offers editing (its detail form, in edit mode) and deleting, as far as the
     * control allows them; with one of them allowed it is taken at once.
     */
    private void showEventActions(final DatasourceItem item) {
        final String detailId = getControl().getDetailViewControlId();
        boolean editAvailable = StringUtils.isNotBlank(detailId) && SnappiiApplication.getConfig().getControlById(detailId) != null;
        // Edit depends only on a configured detail form. Delete uses the same check as list cells,
        // which needs the delete permission and a primary key.
        boolean deleteAvailable = isAllowItemDelete(item);
        if (!editAvailable && !deleteAvailable) {
            return;
        }
        SelectActionDialog dialog = new SelectActionDialog.Builder(getContext())
                .setEditText(Utils.getLocalString("editButton", "Edit"))
                .setDeleteText(Utils.getLocalString("deleteButton", "Delete"))
                .setEditAvailable(editAvailable)
                .setDeleteAvailable(deleteAvailable)
                .create();
        dialog.addSelectActionEvent(new CalendarListeners.OnActionSelectListener() {
            @Override
            public void onEditSelected() {
                SFormValue formValue = new SFormValue(detailId);
                // This is the same mode that onEditClick sets for list records.
                formValue.setMode(2);
                formValue.setDatasourceItem(item);
                formValue.setParentControlId(getControlId());
                SnappiiApplication.getFormManager().pushForm(formValue);
            }

            @Override
            public void onDeleteSelected() {
                deleteItem(item);
            }
        });
        dialog.show();
    }

    /**
     * A report of a report list opens its downloaded file in a viewer app.
     */
    private void openReport(DatasourceItem item) {
        // The report's file is found by the record's raw localPath column. A missing column, a
        // missing file or a path that is not a file ends with a toast.
        String localPath = item.getRawValues().get("localPath");
        File file = localPath == null ? null : new File(localPath);
        if (file == null || !file.isFile()) {
            Toast.makeText(getContext(), Utils.getLocalString("fileNotFound", "File not found"), Toast.LENGTH_LONG).show();
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is passed as a URI from FileUtils.convertUriForFileProvider, and the read flag
        // lets the chosen viewer open it.
        intent.setDataAndType(FileUtils.convertUriForFileProvider(getContext(), file), mimeType != null ? mimeType : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(Intent.createChooser(intent, item.getRawValues().get("reportName")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    private void openAddForm() {
        AdvancedListControl listControl = (AdvancedListControl) getControl();
        // For a card list, the list form is popped before the add form is pushed, and the list's
        // id travels in the extras under EXTRA_TABLE_ID.
        if (listControl instanceof AdvancedCardList) {
            // A card added while picking one goes to the card input instead of the list (ADD_CREDIT_CARD_FORM).
            Bundle extras = new Bundle();
            extras.putString(FormManager.EXTRA_TABLE_ID, listControl.getControlId());
            SnappiiApplication.getFormManager().popForm(null, false);
            SnappiiApplication.getFormManager().pushForm(new SFormValue(listControl.getAddFormControlId()),
                    FormManager.NavigationAction.ADD_CREDIT_CARD_FORM, extras);
            return;
        }
        SFormValue formValue = new SFormValue(listControl.getAddFormControlId());
        formValue.setParentControlId(getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Split-screen galleries show the detail view of the centred record under the gallery.
     */
    @SuppressWarnings("unchecked")
    private void showDetailInline(int index) {
        // Only split-screen galleries have a detail container; an index outside the loaded items
        // is ignored.
        if (detailContainer == null || index < 0 || index >= cellAdapter.getItemCount()) {
            return;
        }
        String detailId = getControl().getDetailViewControlId();
        Control detailControl = StringUtils.isBlank(detailId) ? null : SnappiiApplication.getConfig().getControlById(detailId);
        if (detailControl == null) {
            return;
        }
        DatasourceItem item = cellAdapter.getItem(index);
        try {
            SView detailView = new SViewFactory(getContext(), requestor).createView(detailControl, item);
            SFormValue formValue = new SFormValue(detailId);
            formValue.setDatasourceItem(item);
            // The pane holds one detail view at a time; the one shown before is removed first.
            detailContainer.removeAllViews();
            detailContainer.addView((View) detailView);
            // The record's form value is set only when the view has no value yet or already holds
            // a form value, so a view with another kind of value keeps it.
            if (detailView.getValue() == null || detailView.getValue() instanceof SFormValue) {
                detailView.setValue(formValue);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot show detail of " + detailId, e);
        }
    }

    private void showSortDialog() {
        SortFragment sortFragment = new SortFragment();
        Bundle arguments = new Bundle();
        arguments.putString("advancedListId", getControlId());
        sortFragment.setArguments(arguments);
        // The sort fragment gets this view as its Refreshable, so refresh reloads the list with
        // the options checked in it.
        sortFragment.setRefreshable(this);
        sortFragment.show(((Activity) getContext()).getFragmentManager(), "sort");
    }

    private void deleteItem(final DatasourceItem item) {
        // The record is removed by its primary key. Both the success and the error callbacks are
        // posted, so that the cells and the toasts are only changed on the UI thread.
        DataSourceManager.getInstance().remove(RemoveDataQuery.create(getControl().getDataSourceId(), item.getPrimaryKey()),
                new AsyncHandler<DataSourceRemoveResult>() {
                    @Override
                    public void onSuccess(DataSourceRemoveResult result) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Only this cell is removed; the list is not reloaded. The empty
                                // message and the invalidate listener are then updated to match.
                                cellAdapter.removeItem(item);
                                emptyView.setVisibility(cellAdapter.getItemCount() == 0 ? VISIBLE : GONE);
                                if (invalidateListener != null) {
                                    invalidateListener.invalidated(SAdvancedListView.this);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // A failed delete is reported the same way as a failed load.
                                onDataLoadingError(e);
                            }
                        });
                    }
                });
    }

    /** The checked records (table selection). */
    public List<DatasourceItem> getCheckedItems() {
        return cellAdapter.getCheckedItems();
    }

    /**
     * Cells of a calendar: the event's title, its start and end, and its description.
     */
    private final class EventCellViewHolderFactory implements CellViewHolderFactory {
        private final CalendarButton calendar;

        EventCellViewHolderFactory(CalendarButton calendar) {
            this.calendar = calendar;
        }

        @Override
        public CellViewHolder create(ViewGroup parent, View itemView) {
            return new EventCellViewHolder(calendar, new ListBackgroundProvider(), itemView);
        }
    }

    private static final class EventCellViewHolder extends CellViewHolder {
        private final CalendarButton calendar;
        private final TextView textView;
        private final View overlay;

        EventCellViewHolder(CalendarButton calendar, CellViewBackgroundProvider backgroundProvider, View itemView) {
            super(backgroundProvider, itemView);
            this.calendar = calendar;
            // The cell layout's content is replaced by one text view. The item height is set to
            // wrap content, so that events with several lines fit.
            ViewGroup cellLayout = (ViewGroup) itemView.findViewById(R.id.cell_layout);
            overlay = itemView.findViewById(R.id.overlay);
            textView = new TextView(itemView.getContext());
            textView.setGravity(Gravity.CENTER_VERTICAL);
            cellLayout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(EventCellViewHolder.this);
                    }
                }
            });
        }

        private static String field(DatasourceItem item, String fieldId) {
            // A missing field id or a missing value both give an empty string, so the text builder
            // never sees null.
            String text = fieldId == null ? null : item.getRawValues().get(fieldId);
            return text == null ? "" : text;
        }

        @Override
        public void setValues(SFormValue formValue, int position) {
            DatasourceItem item = formValue.getDatasourceItem();
            ViewUtils.setBackgroundDrawable(itemView, backgroundProvider.getBackground(position, item));
            // Example: title "Meeting", start "10:00", end "11:00" and no description give
            // "Meeting", then "10:00 - 11:00" on a new line. An end equal to the start is left
            // out, and with no start the end is not shown either.
            StringBuilder text = new StringBuilder(field(item, calendar.getEventTitleFieldId()));
            String start = field(item, calendar.getEventStartFieldId());
            String end = field(item, calendar.getEventEndFieldId());
            if (!start.isEmpty()) {
                text.append('\n').append(start);
                if (!end.isEmpty() && !end.equals(start)) {
                    text.append(" - ").append(end);
                }
            }
            String description = field(item, calendar.getEventDescFieldId());
            if (!description.isEmpty()) {
                text.append('\n').append(description);
            }
            textView.setText(text.toString());
        }

        @Override
        public void performCalculations() {
            // Event cells show record fields only; they have no formulas.
        }

        @Override
        public void setState(CellViewState state, boolean isChecked, CellViewAdapter.EditPermissions editPermissions) {
            // Event cells never show the overlay, whatever the state, so they show no check box
            // and no edit or delete buttons.
            overlay.setVisibility(GONE);
        }

        @Override
        public boolean onSButtonClick(SView view) {
            return false;
        }
    }

    /**
     * Rows alternate between the theme's list background colours.
     */
    private static final class ListBackgroundProvider implements CellViewBackgroundProvider {
        @Override
        public Drawable getBackground(int position, DatasourceItem item) {
            AppTheme theme = SnappiiApplication.getAppTheme();
            // With no app theme the cell gets no background.
            if (theme == null) {
                return null;
            }
            // Position 0, 2, 4 and so on get the list background colour; odd positions get the
            // alternate colour.
            return new ColorDrawable(position % 2 == 0 ? theme.getListBackgroundColor() : theme.getListAltBackgroundColor());
        }
    }

    /**
     * The vertical list (one column) or grid of a list or gallery.
     */
    private static final class ListSubView extends SAdvancedListSubViewBase {
        private final int columns;

        ListSubView(Context context, int columns) {
            super(context);
            this.columns = columns;
        }

        @Override
        public LinearLayoutManager createLayoutManager() {
            // A GridLayoutManager is used for more than one column; it extends
            // LinearLayoutManager, so getLastVisiblePosition works for both.
            return columns > 1 ? new GridLayoutManager(getContext(), columns) : new LinearLayoutManager(getContext());
        }

        @Override
        public boolean canExpand() {
            // Lists and grids may always grow to show all their items.
            return true;
        }

        @Override
        public void setInnerScrollEnabled(boolean enabled) {
            // Inner scrolling is switched through nested scrolling.
            setNestedScrollingEnabled(enabled);
        }
    }
}
