/*
 * An EditText for a form text-input control; createView picks its keyboard type, validations and
 * text watchers from the control's data type. Each edit goes through a TextWatcher into the SValue
 * the view holds, which marks it non-default and empty or not. postOnValueChanged then validates
 * at once, or, when the SViewListener wants updates, validates and notifies 700 ms after the last
 * edit. Currency fields show a plain number while focused and a formatted currency string
 * otherwise. They swap watchers on each focus change, so the stored text is always the plain
 * number. The validation result drives the error display and the required state, and edits are
 * recorded only once setValue has given the view a value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.validation.CompoundValidation;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class STextInputView extends SEditTextView implements LazyView, SCanBeCleared, SView<SValue> {
    private static final String TAG = STextInputView.class.getName();
    private SValue value;
    private SValue defaultValue;
    private DataType dataType;
    private Validation validation;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Bound to the looper of the thread that builds the view, so the debounced runnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Starts true so needRequiredState reports no error before the first validation.
     */
    private boolean isValid = true;
    protected CurrencyFormatter currencyFormatter;
    protected TextValueChangeListener textValueChangeListener;
    
    public STextInputView(Context context) {
        super(context);
    }

    /**
     * Runs once the debounce delay has passed with no newer edit.
     */
    private Runnable onValueChangedRunnable = new Runnable() {
        @Override
        public void run() {
            validate();
            notifySViewListener();
        }
    };

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        callback.onValueReceived(getValue());
    }

    public static SView createView(Context context, TextInput textControl) {
        final STextInputView view = new STextInputView(context);
        view.setControlId(textControl.getControlId());
        if (StringUtils.isNotBlank(textControl.getPlaceHolder())) {
            view.setHint(textControl.getPlaceHolder());
        }

        //Font-size
        final Config c = SnappiiApplication.getConfig();
        // The size is in pixels: for example, an initial size of 16 with scaleX 1.5 gives 24 px.
        float fontSize = (float) (c.getInitTextSize()*c.getScaleX());
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        view.setRequired(textControl.isRequired());
        if (StringUtils.isNotBlank(textControl.getDefaultValue())) {
            SValue defaultValue = new SValue();
            defaultValue.setTextValue(textControl.getDefaultValue());
            view.setDefaultValue(defaultValue);
        }

        view.setDataType(textControl.getDataType());
        // Validations are collected here and kept only if at least one was added, so plain types
        // such as password leave validation null and validate() does nothing.
        CompoundValidation validations = new CompoundValidation();
        if (DataType.NUMBER.equals(textControl.getDataType()) || DataType.CURRENCY.equals(textControl.getDataType())) {
            // Number and currency keyboards allow a sign and a decimal point.
            view.setInputType(
			(EditorInfo.TYPE_CLASS_NUMBER | 
			EditorInfo.TYPE_NUMBER_FLAG_SIGNED | 
			EditorInfo.TYPE_NUMBER_FLAG_DECIMAL)
		);
        } else if (DataType.WEB_SITE.equals(textControl.getDataType())) {
            view.setInputType(
			(EditorInfo.TYPE_CLASS_TEXT |
		      EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)
		); 
            validations.add(ValidationsFactory.webAddress());
        } else if (DataType.PHONE.equals(textControl.getDataType())) {
            view.setInputType(
                (EditorInfo.TYPE_CLASS_PHONE)
		);
            validations.add(ValidationsFactory.phone());
        } else if (DataType.EMAIL.equals(textControl.getDataType())) {
            view.setInputType(
                (EditorInfo.TYPE_CLASS_TEXT | 
			EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
			)
		);
            validations.add(ValidationsFactory.email());
        } else if (DataType.TEXT.equals(textControl.getDataType())) {
            int inputType = 0;
            if (textControl.isScrollable()) {
                inputType = inputType | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_CLASS_TEXT;
                view.setGravity(Gravity.LEFT | Gravity.TOP);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While the field is focused, the parent is stopped from intercepting
                        // touches so the multi-line text can scroll itself. The block is lifted on
                        // ACTION_UP, and returning false leaves normal EditText handling in place.
                        v.getParent().requestDisallowInterceptTouchEvent(v.isFocused());
                        switch (event.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });
            } else {
                inputType = inputType | EditorInfo.TYPE_CLASS_TEXT;
            }
            // Sentence capitalisation applies to both single-line and multi-line text.
            inputType = inputType | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES;
            view.setInputType(inputType);

        } else if (DataType.PASSWORD.equals(textControl.getDataType())) {
            view.setInputType(
			(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_VARIATION_PASSWORD)
		);
        } else if (DataType.CUSTOM.equals(textControl.getDataType())) {
            Instructions instructions = textControl.getInstructions();
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }

        // A currency field starts unfocused, so only the formatter watcher is attached.
        // textValueChangeListener is created now but is attached only while the field has focus.
        if (DataType.CURRENCY.equals(textControl.getDataType())) {
            view.currencyFormatter = new CurrencyFormatter(view);
            view.textValueChangeListener = new TextValueChangeListener(view);
            view.addTextChangedListener(view.currencyFormatter);
            view.setOnFocusChangeListener(new CurrencyFocusChangeListener(view));
            view.setOnEditorActionListener(new EditorActionListener(view));
            view.setKeyPreImeListener(new CurrencyKeyPreImeListener(view));
        } else if (DataType.PHONE.equals(textControl.getDataType())) {
            view.addTextChangedListener(new TextValueChangeListener(view));
            // The phone formatting watcher may rewrite the text, which runs the value watcher
            // again with the formatted string.
            view.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {
            view.addTextChangedListener(new TextValueChangeListener(view));
        }

        // A maxValue of 0 means no limit. Number and currency types compare the numeric value and
        // other types count characters: with 10, "12" fails as a number while "hello" passes as
        // text.
        if (textControl.getMaxValue() != 0) {
            if (textControl.getDataType() == DataType.NUMBER || textControl.getDataType()==DataType.CURRENCY) {
                validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textControl.getMaxValue()))); 
            } else {
                validations.add(ValidationsFactory.maxChars(textControl.getMaxValue()));
            }
        }

        if (!validations.isEmpty()) {
            view.validation = validations;
        }
        view.setTypeface(StylingUtils.getTypeFaceOneOf(textControl.getCustomFontName()));
        view.setFrame(textControl.getFrame());
        return view;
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value.clone(getControlId());
        // Emptiness is read from the argument, while the text shown comes from the stored clone.
        if (value.isEmpty()) {
            // setText runs the attached watchers, which write the same text back into this.value
            // and post a change notification.
            setText("");
        } else {
            if (DataType.CURRENCY.equals(getDataType())) {
                // The value holds a plain number, and it is shown formatted because an unfocused
                // currency field has CurrencyFormatter attached, which parses it back on the way
                // in.
                String currency = Utils.convertBigDecimalToCurrency(this.value.getTextValue());
                setText(currency);
            } else {
                setText(this.value.getTextValue());
            }
        }

    }

    private void notifySViewListener() {
        sViewListener.onValueChanged(STextInputView.this);
    }

    private void validate() {
        if (validation != null) {
            ValidationResult validationResult = validation.validate(getValue());
            isValid = validationResult.getStatus() == ValidationResult.STATUS_OK;
            InstructionsPresenter instructionsPresenter = getInstructionsPresenter();
            if (instructionsPresenter!=null) {
                // The error is shown only for invalid non-empty text. Empty text hides it and
                // leaves the required state to needRequiredState.
                if (!isValid && getValue() != null && StringUtils.isNotEmpty(getValue().getTextValue())) {
                    instructionsPresenter.showError();
                }else{
                    instructionsPresenter.hideError();
                }
            }

            // Refreshes the view state, which reads needRequiredState and therefore the new
            // isValid.
            updateState();
        }
    }

    @Override
    protected boolean needRequiredState() {
        // The required style also covers text that failed validation.
        return super.needRequiredState() || (validation != null && !isValid);
    }

    public void postOnValueChanged() {
        if (handler != null) {
            // Drops any pending run so rapid typing gives one callback. Keys at 0, 300 and 500 ms
            // lead to a single validate and notify at 1200 ms.
            handler.removeCallbacksAndMessages(null);
        }
        if (sViewListener.wantReceive()) {
            handler.postDelayed(onValueChangedRunnable, 700);
        } else {
            // With no interested listener, the field is validated at once and no notification is
            // sent.
            validate();
        }
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SValue defaultValue) {
        this.defaultValue = defaultValue;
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
    public void clear() {
        SValue value = getValue();
        // Marking the value empty makes setValue set the text to "", and the watchers then record
        // the empty string.
        value.setEmpty(true);
        setValue(value);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
        if (value != null) {
            // The value counts as enabled only while the view is both visible and enabled;
            // setEnabled keeps the same rule.
            value.setEnabled(visible && isEnabled());
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (value != null) {
            value.setEnabled(enabled && isVisible());
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * Holds the view through a WeakReference, as do the other listeners below.
     */
    private static class EditorActionListener implements TextView.OnEditorActionListener {
        private final WeakReference<STextInputView> textViewRef;

        public EditorActionListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;
            // Enter, Back or the Done action drops focus and hides the keyboard, and returns true
            // to consume the event. On a currency field, dropping focus also triggers reformatting
            // through the focus listener.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||actionId == EditorInfo.IME_ACTION_DONE) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
                Utils.hideKeyboard(textView.getContext(), textView);
                consumed = true;
            }
            return consumed;
        }
    }

    private static class CurrencyKeyPreImeListener implements KeyPreImeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyKeyPreImeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onKeyPreIme(int keyCode, KeyEvent event) {
            // Back is seen here before the IME handles it, and clearing focus makes the currency
            // focus listener restore the formatted text.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                STextInputView textView = textViewRef.get();
                textView.clearFocus();
            }
        }
    }

    private static class CurrencyFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFocusChangeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final STextInputView textView = textViewRef.get();
            if (hasFocus) {
                // The formatter is removed before setText, and the value watcher is attached only
                // afterwards, so the swap itself does not overwrite the stored value.
                textView.removeTextChangedListener(textView.currencyFormatter);
                String numberWithoutCurrency = Utils.getBigDecimalFromCurrency(textView.getText().toString());
                textView.setText(numberWithoutCurrency);
                textView.addTextChangedListener(textView.textValueChangeListener);
            } else {
                // This is the reverse swap: the currency text is set while no value watcher is
                // attached, then the formatter takes over.
                textView.removeTextChangedListener(textView.textValueChangeListener);
                String currencyWithSymbol = Utils.convertBigDecimalToCurrency(textView.getText().toString());
                textView.setText(currencyWithSymbol);
                textView.addTextChangedListener(textView.currencyFormatter);
            }
        }
    }

    private static class TextValueChangeListener implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public TextValueChangeListener(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            // Edits made before setValue has run are not recorded.
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                String stringValue = s.toString();
                textView.getValue().setTextValue(stringValue);
                textView.getValue().setEmpty(StringUtils.isEmpty(stringValue));
                textView.postOnValueChanged();
            }
        }
    }

    private static class CurrencyFormatter implements TextWatcher {
        private final WeakReference<STextInputView> textViewRef;

        public CurrencyFormatter(STextInputView textView) {
            this.textViewRef = new WeakReference<>(textView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            STextInputView textView = textViewRef.get();
            if (textView.getValue() != null) {
                textView.getValue().setDefault(false);
                // Unlike TextValueChangeListener, this watcher parses the displayed currency
                // string back to a plain number, so the stored text never holds formatting.
                String stringValue = Utils.getBigDecimalFromCurrency(s.toString());
                textView.getValue().setTextValue(stringValue);
                textView.getValue().setEmpty(StringUtils.isEmpty(stringValue));
                textView.postOnValueChanged();
            }
        }
    }
}
