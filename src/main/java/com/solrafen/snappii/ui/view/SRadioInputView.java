/*
 * Shows one radio button for one option, labelled with the control's title, else its label, else
 * its option value. When the user checks or unchecks it, onCheckedChanged writes the new state
 * into the held value: the checked flag, the option value as text, empty while unchecked, and no
 * longer default. It then notifies the user-input listener and after that the SViewListener.
 * setValue changes the checked state without running that path, because of the settingValue guard.
 * Text size and font come from the app config and text colour from the app theme, each only when
 * present.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SRadioInputValue;

import org.apache.commons.lang3.StringUtils;

/**
 * One radio button of a group. Checking it reports the value (its option text, checked) to the
 * form, whose RadioInputManager unchecks the other buttons of the group.
 */
public class SRadioInputView extends RadioButton implements SView<SRadioInputValue>, SCanBeChanged,
        CompoundButton.OnCheckedChangeListener {

    private final RadioInput control;
    private SnappiiFrame frame;
    private SRadioInputValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    /**
     * True only while setValue calls setChecked, so onCheckedChanged skips changes made in code
     * and does not report them as user input.
     */
    private boolean settingValue;

    public SRadioInputView(Context context, RadioInput control) {
        super(context);
        this.control = control;
        this.frame = control.getFrame();
        // Blank values are skipped: a blank title with label "Yes" shows "Yes". When all three are
        // blank, the option value is shown as it is.
        setText(StringUtils.defaultIfBlank(control.getTitle(), StringUtils.defaultIfBlank(control.getLabel(), control.getValue())));
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            // Initial text size times horizontal scale, in pixels: 14 at scale 1.5 gives 21 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
            setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()));
        }
        if (SnappiiApplication.getAppTheme() != null) {
            setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        }
        setOnCheckedChangeListener(this);
    }

    /**
     * Returns the plain SView type the factory hands out.
     */
    public static SView createView(Context context, RadioInput control) {
        return new SRadioInputView(context, control);
    }

    public RadioInput getControl() {
        return control;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no value the button still toggles on screen, but nothing is recorded or reported.
        if (settingValue || value == null) {
            return;
        }
        value.setChecked(isChecked);
        // The text is the control's option value, not the label on screen, and it is written even
        // when unchecked.
        value.setTextValue(control.getValue());
        value.setEmpty(!isChecked);
        value.setDefault(false);
        // Optional: it stays null until setUserInputListener is called. When set, it runs before
        // the value-change listener.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        sViewListener.onValueChanged(this);
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRadioInputValue value) {
        this.value = value;
        settingValue = true;
        // A null value shows the button unchecked.
        setChecked(value != null && value.isChecked());
        settingValue = false;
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
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        // The id is the control's.
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        // Null becomes DUMMY, so onCheckedChanged never needs a null check.
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }
}
