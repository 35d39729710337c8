/*
 * Compound text input: a vertical layout holding a horizontal row of a leading slot, an
 * auto-complete field and a trailing slot with a history drop-down button, with an instructions
 * view appended below once a presenter is set. Most text, focus and listener setters forward to
 * the inner field, while taps on the field are re-sent as clicks on the outer view. Required
 * styling works through drawable state: the outer view adds a required state while the field is
 * required, blank and enabled, and a text watcher refreshes the row, which duplicates that state,
 * on edits. History items live in an adapter feeding the field's drop-down, and IME input is
 * reported to a user-input listener through a wrapped input connection.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.ui.adapters.FilteredItemsAdapterBase;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SEditTextView extends LinearLayout implements HasInputHistory, SCanBeChanged {

    private static final String TAG = SEditTextView.class.getName();

    protected AutoCompleteTextViewWithWrapper editText;
    protected LinearLayout inputContainer;
    protected ViewGroup beforeTextGroup;
    protected ViewGroup afterTextGroup;

    protected String controlId;
    protected SnappiiFrame frame;
    /**
     * Set to 255 when enabled and 70 when disabled by setEnabled.
     */
    protected int alpha = 255;
    /**
     * Only marks the field; the required drawable state also needs blank text and an enabled view,
     * see needRequiredState.
     */
    protected boolean required;

    /**
     * Presenter which displays "Hint" or "Error" text below control.
     */
    private InstructionsPresenter instructionsPresenter;
    private UserInputListener listener;

    /**
     * May be held while history is off; it is attached to the field only while history is enabled.
     */
    private FilteredItemsAdapterBase historyAdapter;
    private View historyButton;

    protected static interface KeyPreImeListener{
        public void onKeyPreIme(int keyCode, KeyEvent event);

    }

    /**
     * Inner auto-complete field: it adds a pre-IME key hook, wraps the IME connection to report
     * user input, and refuses touches while not clickable.
     */
    protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView {

        private KeyPreImeListener keyPreImeListener;

        public AutoCompleteTextViewWithWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {

            // The listener only observes: nothing reads a result from it, and the default pre-IME
            // handling always runs after it.
            if (keyPreImeListener != null) {
                keyPreImeListener.onKeyPreIme(keyCode, event);
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // The connection can be null when the field accepts no input; only a real connection
            // is wrapped.
            InputConnection con = super.onCreateInputConnection(outAttrs);
            if (con!=null){
                con = new EditTextInputConnection(con, false);
            }
            return con;
        }

        public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
            this.keyPreImeListener = keyPreImeListener;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false drops the whole touch stream, so a non-clickable field gets no touch
            // input at all.
            if (!isClickable()){
                return false;
            }
            return super.dispatchTouchEvent(event);
        }

    }

    /**
     * Builds the children first through init, then lets layout attributes for hint, text, size and
     * lines override the defaults init applied.
     */
    public SEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                new int[] { android.R.attr.hint, android.R.attr.text, android.R.attr.textSize, android.R.attr.maxLines, android.R.attr.lines});
        try {
            String hint = a.getString(0);
            String text = a.getString(1);
            // Text size and line count apply only when the layout gives them, so the config's text
            // size from init stays otherwise. maxLines defaults to 1, and only maxLines == 1
            // switches the field to single-line; the maximum is set after that switch, which
            // resets it.
            int size = a.getDimensionPixelSize(2, 12);
            int maxLines = a.getInteger(3, 1);
            int lines = a.getInteger(4, 1);

            editText.setText(text);
            editText.setHint(hint);
            if (a.hasValue(2)) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            editText.setSingleLine(maxLines==1);
            editText.setMaxLines(maxLines);
            if (a.hasValue(4)) {
                editText.setLines(lines);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Code-only construction: no layout attributes are read, so no setSingleLine or maxLines call
     * is made.
     */
    public SEditTextView(Context context) {
        super(context);

        init(context);
    }

    public SEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the children and applies the config-based look; it runs from the constructors before
     * any attribute is read, so editText and historyButton exist before other methods use them.
     */
    protected void init(Context context) {
        this.setPadding(0,0,0,0);
        this.setOrientation(LinearLayout.VERTICAL);

        inputContainer = new LinearLayout(context);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);

        // This layout takes focus only when no child wants it, so focus normally lands on the
        // field.
        setDescendantFocusability (ViewGroup.FOCUS_AFTER_DESCENDANTS);

        beforeTextGroup = new FrameLayout(context);
        LinearLayout.LayoutParams beforeLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
                0);
        beforeTextGroup.setLayoutParams(beforeLayoutParams);
        beforeTextGroup.setPadding(0, 0, 0, 0);
        beforeTextGroup.setFocusable(false);
        inputContainer.addView(beforeTextGroup);

        editText = new AutoCompleteTextViewWithWrapper(context);
        LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        editText.setLayoutParams(editLayoutParams);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setPadding(0, 0, 0, 0);
        // A tap on the field is forwarded as a click on this view, so an OnClickListener set on
        // SEditTextView hears it.
        editText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SEditTextView.this.performClick();
            }
        });
        editText.setThreshold(0);
        setCursorColor();
        inputContainer.addView(editText);

         afterTextGroup = new FrameLayout(context);
        LinearLayout.LayoutParams afterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
                0);
        afterTextGroup.setLayoutParams(afterLayoutParams);
        afterTextGroup.setPadding(0, 0, 0, 0);
        afterTextGroup.setFocusable(false);
        inputContainer.addView(afterTextGroup);

        ImageButton button = new ImageButton(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        button.setLayoutParams(lp);
        button.setVisibility(GONE);
        button.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_ic_arrow_normal_holo_dark));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        // The button opens the drop-down with whatever suggestions the adapter currently holds.
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.showDropDown();
            }
        });
        historyButton = button;
        // The button is kept out of focus so focus stays on the field.
        historyButton.setFocusable(false);
        historyButton.setFocusableInTouchMode(false);
        afterTextGroup.addView(button);

        // Skipped in the layout editor preview, where only the bare structure is built.
        if (!isInEditMode()) {
            Config config = SnappiiApplication.getConfig();

            // Size in pixels is the config's base text size times its horizontal scale, e.g. 16 ×
            // 1.5 = 24 px.
            float fontSize = (float) (config.getInitTextSize() * config.getScaleX());

            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            editText.setTypeface(StylingUtils.getAppTypeFace());
            editText.setTextColor(getResources().getColorStateList(R.color.text_input_text_color));
            setRequired(false); // set default state

            editText.addTextChangedListener(new EditTextChangedListener(this));

            // Returning false lets the field run its default handling for IME actions;
            // setOnEditorActionListener later replaces this listener.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
            });
        }

        inputContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        addView(inputContainer);

        // The row copies this view's drawable state, so the input background reflects the outer
        // view's enabled, pressed and custom required states.
        inputContainer.setDuplicateParentStateEnabled(true);
        applyBackground();
    }

    private void applyBackground() {
        ViewUtils.setBackgroundDrawable(inputContainer, getBackgroundDrawable());
    }

    private void removeBackground() {
        ViewUtils.setBackgroundDrawable(inputContainer, null);
    }

    /**
     * Sets TextView's private cursor drawable resource to 0 by reflection; when the field is
     * missing or inaccessible, the exception is swallowed and the default cursor stays.
     */
    private void setCursorColor() {
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(editText, 0);
        } catch (Exception e) {
            // if we can't set it this way, then forget it...
        }
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Refreshing drawable state re-runs onCreateDrawableState, so the required look appears or
     * goes at once.
     */
    public void setRequired(boolean required) {
        this.required = required;
        refreshDrawableState();
    }

    /**
     * Acts only on an actual change; it then pushes the new state to every descendant, not only
     * direct children, and refreshes drawable state so the required look, which needs an enabled
     * view, updates.
     */
    public void setEnabled(boolean enabled) {
        if (this.isEnabled() != enabled) {
            alpha = enabled ? 255 : 70;
            super.setEnabled(enabled);
            dispatchSetEnabled(enabled);
            refreshDrawableState();
        }
    }

    protected final void dispatchSetEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            dispatchSetEnabled(getChildAt(i), enabled);
        }
    }

    protected final void dispatchSetEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                dispatchSetEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        this.setAnimation(null);
        // When hiding while the field has focus, the keyboard is closed first so it does not stay
        // open for an invisible field.
        if (visibility != VISIBLE) {
            if (editText.hasFocus()) {
                Utils.hideKeyboard(getContext(), editText);
            }
        }
        super.setVisibility(visibility);
    }

    private Drawable getBackgroundDrawable() {
        return getResources().getDrawable(R.drawable.input_background);
    }

    /**
     * Blank covers null, empty and whitespace-only text, e.g. "  " still shows the required state.
     */
    protected boolean needRequiredState() {
        boolean needRequiredState = false;
        if (isRequired() && StringUtils.isBlank(editText.getText()) && isEnabled()) {
            needRequiredState = true;
        }
        return needRequiredState;
    }

    private boolean showBackground = true;
    private boolean isHistoryEnabled = false;

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the required state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState()) {
            mergeDrawableStates(drawableState, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Class is used to update views
     */
    private static class EditTextChangedListener implements TextWatcher {

        /**
         * Held weakly; each text change refreshes the row's drawable state only while the
         * background is shown.
         */
        private final WeakReference<SEditTextView> textViewRef;

        public EditTextChangedListener(SEditTextView textView) {
            textViewRef = new WeakReference<SEditTextView>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SEditTextView textView = textViewRef.get();
            // With the background hidden, text changes leave the drawable state as it is.
            if (textView.showBackground) {
                textView.updateState();
                textView.invalidate();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    

    /**
     * Because the row duplicates its parent's state, refreshing it re-runs this view's
     * onCreateDrawableState, so the required state follows the text being blank or not.
     */
    protected void updateState() {
        inputContainer.refreshDrawableState();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setTextSize(int unit, float size) {
        editText.setTextSize(unit, size);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setTypeface(Typeface tf) {
        editText.setTypeface(tf);
    }

    public void setTypeface(Typeface tf, int style) {
        editText.setTypeface(tf, style);
    }

    public void setText(CharSequence value) {
        editText.setText(value);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSingleLine() {
        editText.setSingleLine();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        editText.setOnFocusChangeListener(l);
    }

    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    public void setFocusable(boolean flag) {
        super.setFocusable(flag);
        editText.setFocusable(flag);
    }

    public void setCursorVisible(boolean flag) {
        editText.setCursorVisible(flag);
    }

    public void setLongClickable(boolean longClickable) {
        super.setLongClickable(longClickable);
        editText.setLongClickable(longClickable);
    }

    /**
     * Whatever value is passed, the inner field becomes non-clickable, and its dispatchTouchEvent
     * then refuses touches, so after any call the field takes no touch input.
     */
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // The inner edit text always stays non-clickable.
        editText.setClickable(false);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    /**
     * The button shows only when history is on, an adapter is set and it has unfiltered items; any
     * open drop-down is closed in every case.
     */
    private void updateHistoryView() {
        if (!isHistoryEnabled || historyAdapter == null || historyAdapter.getNonFilteredItems().isEmpty()) {
            historyButton.setVisibility(GONE);
        } else {
            historyButton.setVisibility(VISIBLE);
        }
        editText.dismissDropDown();
    }

    /**
     * Turning history off hides the button but leaves an already attached adapter on the field.
     */
    @Override
    public void setHistoryEnabled(boolean isHistoryEnabled) {
        this.isHistoryEnabled = isHistoryEnabled;
        // An adapter stored while history was off is attached now.
        if (isHistoryEnabled) {
            editText.setAdapter(historyAdapter);
        }
        updateHistoryView();
    }

    @Override
    public boolean isHistoryEnabled() {
        return isHistoryEnabled;
    }

    /**
     * With history off the adapter is only stored; setHistoryEnabled(true) attaches it later.
     */
    @Override
    public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
        this.historyAdapter = adapter;
        if (isHistoryEnabled) {
            editText.setAdapter(adapter);
        }
        updateHistoryView();
    }

    @Override
    public List<String> getHistoryItems() {
        // Returns a new list built from the unfiltered items, empty when no adapter is set, so
        // changing it does not change the adapter's list.
        List<String> result = new ArrayList<String>();
        if (historyAdapter != null) {
            result.addAll(historyAdapter.getNonFilteredItems());
        }
        return result;
    }

    @Override
    public void addHistoryItem(String item) {
        // New items go first, e.g. adding "c" to [a, b] gives [c, a, b]; with no adapter the item
        // is dropped.
        if (historyAdapter != null) {
            historyAdapter.add(0, item);
            historyAdapter.notifyDataSetInvalidated();
            // Re-setting the adapter re-attaches it when history is on and updates the button,
            // which may just have become visible.
            setHistoryAdapter(historyAdapter);
        }
    }

    @Override
    public void removeHistoryItem(int itemPosition) {
        // Positions at or past getCount are ignored; the button is refreshed in either case.
        if (historyAdapter != null && historyAdapter.getCount() > itemPosition) {
            historyAdapter.remove(historyAdapter.getItem(itemPosition));
        }
        updateHistoryView();
    }

    @Override
    public String getCurrentValue() {
        return getText().toString();
    }

    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    /**
     * Only reacts to a change; while the background is hidden, text edits also stop refreshing the
     * required state.
     */
    protected void setShowBackground(boolean showBackground) {
        if (this.showBackground != showBackground) {
            this.showBackground = showBackground;
            if (showBackground) {
                applyBackground();
            } else {
                removeBackground();
            }
        }
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener){
        editText.setKeyPreImeListener(keyPreImeListener);
    }

    public void setKeyListener(KeyListener input) {
        editText.setKeyListener(input);
    }

    public void setSelection(int location){
        editText.setSelection(location);
    }

    @android.view.ViewDebug.ExportedProperty(category = "text")
    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    @android.view.ViewDebug.ExportedProperty(category = "text")
    public int getSelectionEnd(){
        return editText.getSelectionEnd();
    }

    public void setInstructionsPresenter(InstructionsPresenter instructionsPresenter) {
        //Set instructions presenter to create and check instructions for this view.
        this.instructionsPresenter = instructionsPresenter;
        //add instruction view to this
        View instructionView = instructionsPresenter.getView();
        addView(instructionView);
        //Hide error by default.
        instructionsPresenter.hideError();
    }

    protected InstructionsPresenter getInstructionsPresenter() {
        return instructionsPresenter;
    }

    public void setUserInputListener(UserInputListener listener) {
        this.listener = listener;
    }

    /**
     * Each composing-text update and each key event sent by the IME first notifies the user-input
     * listener, if one is set; every other connection call passes through unchanged.
     */
    private class EditTextInputConnection extends InputConnectionWrapper {
        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.setComposingText(text, newCursorPosition);
        }
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (listener != null) {
                listener.onUserInput();
            }
            return super.sendKeyEvent(event);
        }

    }
}
