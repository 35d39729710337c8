/*
 * A ListView that shows a table-input control: a header sized from the control's frame, followed
 * by rows that STableInputItemsAdapter builds from the rows of an STableInputValue. The first tap
 * on the header goes to the button listener, and later taps are ignored until setValue resets the
 * flag. setValue hands the rows to the adapter and marks the header required when the control is
 * required and the value is empty. It then notifies the view listener and sets the list's own
 * height to the total from measureListWithHeader. Enabled state is passed on to the adapter, the
 * value, the header and the rows already laid out.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.STableInputItemsAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

import java.util.List;

public class STableInputView extends ListView implements SCanBeChanged, SCanBeCleared, SClickable, SView<STableInputValue> {
	@SuppressWarnings("unused")
	private static final String TAG = STableInputView.class.getName();
	
	private SViewListener sViewListener = SViewListener.DUMMY;
	private UserInputListener listener;
	private SnappiiFrame frame;
	private STableInputValue value;
	private String controlId;
	private TableHeaderLayout header;
	private SButtonListener sButtonClickListener;
	
	private AbstractTableInput tableInput;

	STableInputItemsAdapter adapter = null;
	/**
	 * Guards the header: only the first tap after each setValue reaches sButtonClickListener.
	 */
	boolean clicked = false;
	
	public STableInputView(Context context, AbstractTableInput tableInput) {
		super(context);
		this.controlId = tableInput.getControlId();
		this.tableInput = tableInput;
		frame = tableInput.getFrame();

        value = new STableInputValue(controlId);

		Activity activity = (Activity) context;
		// Passing this as the root with attach false lets the inflater build layout params; they
		// are replaced below by ones sized to the frame.
		header = (TableHeaderLayout) activity.getLayoutInflater().inflate(R.layout.table_input_list_header, this, false);
		header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!clicked) {
                    sButtonClickListener.onSButtonClick(STableInputView.this);
                }
                clicked = true;
            }
        });
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				(int)frame.getWidth(),
				(int)frame.getHeight()
				);
		header.setLayoutParams(layoutParams);
		// The header is added as a non-selectable item, so it sits at adapter position 0, which
		// measureListWithHeader relies on.
		addHeaderView(header, null, false);

		// sViewListener is still DUMMY here; setSViewListener later hands the real one to the
		// adapter too.
		adapter = new STableInputItemsAdapter(getContext(), this, sViewListener);
		setAdapter(adapter);
		
		setDivider(null);
	}

    public static STableInputView createView(Context context, AbstractTableInput tableControl) {
        return new STableInputView(context, tableControl);
    }



  	@Override
	public void setEnabled(boolean enabled) {
		// Calls that do not change the state return without touching the adapter, value, header or
		// children.
		if (isEnabled() != enabled) {
			super.setEnabled(enabled);

			if (adapter!=null) {	//disable cells in rows according to enabled property
				adapter.setViewsAreEnabled(enabled);
			}
			
			if (value!=null) {	//we have to process it on the fly
				value.setEnabled(enabled);
			}

			header.setEnabled(enabled);

			// Only rows currently laid out as children are reached here; rows built later depend
			// on the adapter flag set above.
			int childCount = getChildCount(); //setup direct items in listView
			for (int i=0; i<childCount; i++) {
				View child = getChildAt(i);
				child.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean isVisible() {
		return ViewUtils.isVisible(this);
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
	public STableInputValue getValue() {
		return value;
	}

	@Override
	public void setValue(STableInputValue value) {
		this.value = value;
        if (value.isEmpty()) {
            value.clear();
        }
		// The required marker shows only while the control is required and the value has no
		// content, so filling the table clears it.
		header.setRequired(tableInput.isRequired() && value.isEmpty());
		List<SFormValue> rows = value.getRows();
		for (SFormValue row : rows) {
			// Each row gets the table value's parent, not the table value itself.
			row.setParentValue(value.getParentValue());
		}
		adapter.setValues(rows);
		if (sViewListener.wantReceive()) sViewListener.onValueChanged(this);
		// Re-arms the header so the next tap is forwarded again.
		clicked = false;
        adjustHeight();
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
		if (adapter != null) {
			adapter.setSViewListener(sViewListener);
		}
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

	@Override
	public void setSButtonClickListener(SButtonListener listener) {
		this.sButtonClickListener = listener;
	}

	@Override
	public void clear() {
        STableInputValue value = getValue();
        // Clearing reuses setValue, so the header, adapter rows, listener and height are all
        // refreshed the same way as for a new value.
        value.setEmpty(true);
		setValue(value);
	}

    private void adjustHeight() {
        ViewParent parentView = getParent();
        // Before the view is attached there is no parent and the height is left alone.
        if(parentView != null) {
            getLayoutParams().height = measureListWithHeader(this);
            parentView.requestLayout();
        }
    }

	/**
	 * Compute the height of the ListView based on presence of a Header only.
	 * Approximate method. Measures only one generic item assuming all items same height.
	 */
	public static int measureListWithHeader(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		int totalHeight = 0;
		
	    if (listAdapter != null) {
	    	int headerHeight = 0;
	    	int itemHeight = 0;
	    	
	        // Before its first layout the list has no width yet; its layout params hold the one it gets.
	        int desiredWidth = MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), listView.getLayoutParams().width), MeasureSpec.AT_MOST);

	        // getAdapter returns the wrapper that includes the header, so position 0 is the header
	        // and getCount counts it as one item.
	        if (listAdapter.getCount() > 0) {
		        View headerView = listAdapter.getView(0, null, listView); 
		        // The header is measured at most as tall as its layout params, which are set from
		        // the frame height.
		        int headerHeightSpec = MeasureSpec.makeMeasureSpec(headerView.getLayoutParams().height, MeasureSpec.AT_MOST);
	        	headerView.measure(desiredWidth, headerHeightSpec);
	        	headerHeight = headerView.getMeasuredHeight();
	        }

	        // A second item exists only when the table has at least one row; otherwise itemHeight
	        // stays 0 and the total is just the header.
	        if (listAdapter.getCount() > 1) {
		        //we assume here that all list rows have exact the same height. however, it might be different if row has a TextView custom control. this approach is faster, though
		        View listItem = listAdapter.getView(1, null, listView); 
		        listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
		        itemHeight = listItem.getMeasuredHeight();
	        }

            // Example: header 120, getCount 5 (header plus 4 rows), row 80, divider 0 after
            // setDivider(null) gives 120 + 4*80 + 0 = 440.
            float listHeightf =
                headerHeight +
                    (listAdapter.getCount() - 1) * itemHeight +
                    listView.getDividerHeight() *
                        (listAdapter.getCount() - 1);

            totalHeight = (int)listHeightf;
	    }

	    return totalHeight;
	}

	@Override
	public void setUserInputListener(UserInputListener userInputListener) {
		this.listener = userInputListener;
	}

	public UserInputListener getUserInputListener() {
		return this.listener;
	}

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

}
