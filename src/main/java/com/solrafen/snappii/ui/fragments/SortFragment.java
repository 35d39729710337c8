/*
 * Shows a dialog where the user picks and orders the sort options of an advanced list control,
 * then writes that choice back to the control. onCreateView looks up the control from the
 * "advancedListId" argument and fills a SortItemArrayAdapter. The options come from the control's
 * stored client sort options, or, when none are stored, from the data source's sortable fields.
 * onResume attaches drag-and-drop listeners when the layout's list is a DragNDropListView, so rows
 * can be reordered through the adapter. On Sort, the adapter's list replaces the control's
 * options, an optional Refreshable is told to refresh, and the dialog closes.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.adapters.SortItemArrayAdapter;
import com.solrafen.snappii.ui.view.draganddrop.DragListener;
import com.solrafen.snappii.ui.view.draganddrop.DragNDropListView;
import com.solrafen.snappii.ui.view.draganddrop.DropListener;
import com.solrafen.snappii.ui.view.draganddrop.RemoveListener;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SortFragment extends DialogFragment {
    private ListView listView;
    private AdvancedControlBase advancedControl;
    private List<SortOption> clientSortOptionList = null;
    private Refreshable refreshable;
    /**
     * Moves the dragged row in the adapter from position from to position to and redraws the rows;
     * an adapter of any other type is left unchanged.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof SortItemArrayAdapter) {
                ((SortItemArrayAdapter) adapter).onDrop(from, to);
                listView.invalidateViews();
            }
        }
    };
    private RemoveListener mRemoveListener = new RemoveListener() {
    };
    /**
     * Marks the row being dragged: onStartDrag hides it and applies a fixed highlight color,
     * remembering the previous drawing-cache background so onStopDrag can show the row again with
     * that color. The remembered color is a single field, so only one drag at a time is tracked.
     */
    private DragListener mDragListener = new DragListener() {
        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;

        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sort_layout, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        listView = (ListView) view.findViewById(R.id.list);

        Bundle arguments = getArguments();
        Config config = SnappiiApplication.getConfig();
        // The caller must supply this argument. The cast below throws if the id names a control
        // that is not an AdvancedControlBase.
        String advancedListId = arguments.getString("advancedListId");
        advancedControl = (AdvancedControlBase) config.getControlById(advancedListId);
        DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
        clientSortOptionList = advancedControl.getClientSortOptions();

        ArrayList<SortOption> sortOptionList = new ArrayList<SortOption>();

        // With no stored choice, each sortable field of the data source gets a new SortOption
        // holding only its field id, in field order; non-sortable fields are left out.
        if (clientSortOptionList == null) {
            List<DataField> fieldList = dataSource.getFields();

            for (DataField curField : fieldList) {
                if (curField.isSortable()) {
                    SortOption sortOption = new SortOption();
                    sortOption.setFieldId(curField.getId());
                    sortOptionList.add(sortOption);
                }
            }

        } else {
            // Otherwise each stored option goes through the SortOption constructor into a new
            // list. The adapter therefore works on its own instances, and dragging rows reorders
            // only this list until Sort is pressed.
            for (SortOption curSortOption : clientSortOptionList) {
                sortOptionList.add(new SortOption(curSortOption));
            }
        }

        SortItemArrayAdapter sortItemArrayAdapter = new SortItemArrayAdapter(getActivity(), dataSource, sortOptionList, advancedControl);
        listView.setAdapter(sortItemArrayAdapter);

        SystemButton btnSort = (SystemButton) view.findViewById(R.id.sort_button);
        btnSort.setText(Utils.getLocalString("sortButton"));
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clientSortOptionList == null) {
                    clientSortOptionList = new ArrayList<SortOption>();
                }
                clientSortOptionList.clear();
                // The adapter's list, in its current dragged order, becomes the new choice.
                clientSortOptionList = ((SortItemArrayAdapter) listView.getAdapter()).getSortOptionList();
                // Counting checked options decides whether any sort is active. For example, four
                // options with none checked give a count of 0, so null is stored and the next
                // opening rebuilds the list from the sortable fields.
                int checkedItemsCount = 0;
                for (SortOption so : clientSortOptionList) {
                    if (so.isChecked()) {
                        checkedItemsCount++;
                    }
                }
                if (checkedItemsCount == 0)
                    clientSortOptionList = null;
                advancedControl.setClientSortOptions(clientSortOptionList);
                // The refresh runs after the control already holds the new options, so the
                // refreshed view can read them; with no Refreshable the options are only stored.
                if(refreshable!=null){
                    refreshable.refresh();
                }
                dismiss();
            }
        });
        ViewUtils.setBackgroundDrawable(view,new ColorDrawable(SnappiiApplication.getAppTheme().getBackgroundColor()));

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Drag listeners are attached only once the view exists; a plain ListView from the layout
        // keeps a fixed order.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
        }
    }
    /**
     * Must be set before Sort is pressed for the caller to be refreshed.
     */
    public void setRefreshable(Refreshable refreshable){
        this.refreshable=refreshable;
    }
}
