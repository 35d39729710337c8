/*
 * Binds a check box to an SValue that holds text rather than a boolean. A user toggle writes the
 * control's yes or no text into the value, marks it non-empty and not default, and then notifies
 * the input listener and the view listener. setValue raises a guard flag while it moves the box,
 * so checks it makes itself are not reported as user edits. clear marks the value empty and runs
 * it through setValue again, which puts the box back to the control's default.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The view of a yes/no input: checked stores the control's yes text, unchecked its no text.
 */
public class SBooleanInputView extends CheckBox implements SView<SValue>, SCanBeChanged, SCanBeCleared,
        CompoundButton.OnCheckedChangeListener {
    private final BooleanInput control;
    private SnappiiFrame frame;
    private SValue value;
    /**
     * Starts as DUMMY so onValueChanged can be called without a null check; setSViewListener turns
     * null back into DUMMY.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    /**
     * True only while setValue runs, so the setChecked calls it makes do not count as user input.
     */
    private boolean settingValue;

    public SBooleanInputView(Context context, BooleanInput control) {
        super(context);
        this.control = control;
        // Starts as the control's frame; setFrame replaces only this view's copy and leaves the
        // control as it is.
        this.frame = control.getFrame();
        setText(StringUtils.defaultIfBlank(control.getTitle(), control.getLabel()));
        Config config = SnappiiApplication.getConfig();
        // Without a loaded config the box keeps the platform's default text size.
        if (config != null) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleX()));
        }
        if (SnappiiApplication.getAppTheme() != null) {
            setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        }
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no value bound, a toggle moves the box but nothing is stored or reported.
        if (settingValue || value == null) {
            return;
        }
        value.setTextValue(isChecked ? control.getYesValue() : control.getNoValue());
        value.setEmpty(false);
        value.setDefault(false);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        sViewListener.onValueChanged(this);
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * An empty value shows the control's default state and takes its text, so an untouched box
     * is saved as what it shows.
     */
    @Override
    public void setValue(SValue value) {
        this.value = value;
        settingValue = true;
        if (value == null || value.isEmpty()) {
            setChecked(control.isDefaultValue());
            if (value != null) {
                // The default is written into the value: for a control defaulting to checked with
                // yes text "Y", an empty value becomes "Y" and non-empty. setDefault is left
                // untouched here.
                value.setTextValue(isChecked() ? control.getYesValue() : control.getNoValue());
                value.setEmpty(false);
            }
        } else {
            // Only an exact, case-sensitive match with the yes text checks the box; the no text,
            // any other text or a null text leaves it unchecked.
            setChecked(control.getYesValue().equals(value.getTextValue()));
        }
        settingValue = false;
    }

    @Override
    public void clear() {
        if (value != null) {
            value.setEmpty(true);
            // The cleared value is not left empty, because setValue fills it straight back in with
            // the default text, for example "N" for a control whose default is unchecked.
            setValue(value);
        }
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
        sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }
}
