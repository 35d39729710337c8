/*
 * Provides the shared base for list views of an advanced control: it keeps the control, its id,
 * frame and current SValue, and lays out a vertical container whose first child is a horizontal
 * tool bar. The tool bar stays hidden until a subclass calls addSearchBar, which fills it with a
 * text box and a search button. Both the keyboard and the button feed startSearch, which trims the
 * query, tells the AdvancedListListener and then hands the query to the subclass's onSearch. Value
 * changes reach the SViewListener through notifyValueChanged.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

/**
 * Base of the views that list the records of a data source inside a form: it is the control's
 * form view, holds the tool bar with the simple search box and tells its
 * {@link AdvancedListListener} when a search starts.
 */
public abstract class SBaseListView extends LinearLayout implements SView<SValue> {

    /**
     * Told about searches in a list (the form hides the keyboard).
     */
    public interface AdvancedListListener {
        /**
         * The query arrives already trimmed and never null, but it may be empty.
         */
        void onSearchStarted(SBaseListView listView, String query);
    }

    protected final AdvancedControl control;
    /**
     * Starts as the DUMMY listener, so notifyValueChanged never has to check for null.
     */
    protected SViewListener sViewListener = SViewListener.DUMMY;
    protected SValue value;
    protected final LinearLayout toolbar;
    private EditText searchInput;
    private String controlId;
    private SnappiiFrame frame;
    private AdvancedListListener listener;

    public SBaseListView(Context context, AdvancedControl control) {
        super(context);
        this.control = control;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        // The starting value is keyed by the control's id, so getValue returns a non-null SValue
        // before any setValue.
        this.value = new SValue(controlId);
        setOrientation(VERTICAL);
        toolbar = new LinearLayout(context);
        toolbar.setOrientation(HORIZONTAL);
        // The bar is hidden so that lists without a search box show no empty strip.
        toolbar.setVisibility(GONE);
        // The bar is added here, in the base constructor, so it is the top child and views added
        // by subclasses appear below it.
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(AdvancedListListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the search box (searches when the keyboard's search key is pressed) to the tool bar.
     */
    protected void addSearchBar() {
        searchInput = new EditText(getContext());
        searchInput.setSingleLine(true);
        searchInput.setHint(Utils.getLocalString("searchPlaceholder", "Search"));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the soft keyboard's search action or on a hardware Enter key release;
                // returning true consumes the event, while other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    startSearch(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Zero width with weight 1 lets the box take all the width the button leaves free.
        toolbar.addView(searchInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton searchButton = new ImageButton(getContext());
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(searchInput.getText().toString());
            }
        });
        toolbar.addView(searchButton);
        toolbar.setVisibility(VISIBLE);
    }

    public String getSearchQuery() {
        // Returns an empty string until addSearchBar has created the box.
        return searchInput != null ? searchInput.getText().toString().trim() : "";
    }

    /**
     * Tells the listener, then runs the search (an empty query shows all records again).
     */
    public void startSearch(String query) {
        // A null query becomes empty; for example "  milk " becomes "milk".
        String trimmed = query == null ? "" : query.trim();
        if (listener != null) {
            // The listener hears about the search before onSearch runs.
            listener.onSearchStarted(this, trimmed);
        }
        onSearch(trimmed);
    }

    protected abstract void onSearch(String query);

    public AdvancedControl getControl() {
        return control;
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
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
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
    public void setSViewListener(SViewListener listener) {
        // Passing null restores the DUMMY listener instead of storing null.
        this.sViewListener = listener == null ? SViewListener.DUMMY : listener;
    }

    protected void notifyValueChanged() {
        // The listener is called only when wantReceive returns true.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }
}
