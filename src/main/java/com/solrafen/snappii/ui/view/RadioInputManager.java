/*
 * Keeps radio inputs and their group values consistent inside one shared form value. Each radio
 * input carries a group id, and the form also holds a separate group value whose text mirrors the
 * checked input's text. onValueUpdated and updateGroupsValue copy a checked input's text up to its
 * group. updateValue and updateValues push the group text back down to set each input's checked
 * flag. showRecalculated enables a group value only when one of its views is showing and usable.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RadioInputManager {
    private static final String TAG = RadioInputManager.class.getSimpleName();
    private SFormValue formValue;

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Stores the changed input in the form before looking up its group, and returns that group
     * value, or null when the form has none. Only a check, never an uncheck, touches sibling
     * inputs or the group.
     */
    public SValue onValueUpdated(SRadioInputValue value, Collection<SView> views) {
        formValue.addControlValue(value);
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
        if (radioGroupValue != null && value.isChecked()) {
            String valueGroupId = value.getGroupId();
            String valueControlId = value.getControlId();
            for (SView view : views) {
                if (view instanceof SRadioInputView) {
                    SRadioInputView inputView = (SRadioInputView) view;
                    SRadioInputValue inputValue = inputView.getValue();
                    // Comparing control ids skips the input that was just checked. For example,
                    // checking "b" in group "g" with siblings "a" and "b" unchecks only "a".
                    if (valueGroupId.equals(inputValue.getGroupId()) && !valueControlId.equals(inputValue.getControlId())) {
                        inputValue.setChecked(false);
                        inputView.setValue(inputValue);
                    }
                }
            }
            radioGroupValue.setTextValue(value.getTextValue());
            // An input with empty text marks the group empty even though an input in it is
            // checked.
            radioGroupValue.setEmpty(value.getTextValue().isEmpty());

        }
        return radioGroupValue;
    }

    public void showRecalculated(String groupId, List<SView> views) {
        boolean isGroupEnable = false;
        for (SView view : views) {
            if (!(view instanceof SRadioInputView))
                continue;

            SRadioInputView inputView = (SRadioInputView) view;
            if (!groupId.equals(inputView.getValue().getGroupId()))
                continue;

            // The flag ends true as soon as any view of the group is visible and enabled. A hidden
            // or disabled view only resets it before that break. A group with no matching views
            // stays false.
            if (view.isVisible() && view.isEnabled()) {
                isGroupEnable = true;
            } else {
                isGroupEnable = false;
            }

            if (isGroupEnable) {
                break;
            }
        }
        SValue radioGroupValue = formValue.getValueByControlId(groupId);
        if (radioGroupValue == null) {
            Log.e(TAG, "Radio group value with id = " + groupId + " not found");
        } else {
            radioGroupValue.setEnabled(isGroupEnable);
        }
    }

    public List<Control> getAllRadioInputs(Collection<SView> views) {
        List<Control> radioInputs = new ArrayList<>();
        for (SView view : views) {
            if (view instanceof SRadioInputView) {
                RadioInput control = ((SRadioInputView) view).getControl();
                radioInputs.add(control);
            }
        }
        return radioInputs;
    }

    public void updateValues() {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                updateValue((SRadioInputValue) value);
            }
        }
    }

    public void updateValue(SRadioInputValue value) {
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
        // When the group is missing or empty, the input's checked flag is left as it was.
        // Otherwise the input is checked exactly when its text equals the group text, so inputs
        // sharing the same text are all checked.
        if (radioGroupValue != null && !radioGroupValue.isEmpty()) {
            boolean hasChecked = radioGroupValue.getTextValue().equals(value.getTextValue());
            value.setChecked(hasChecked);
        }
    }

    public void updateGroupsValue() {
        updateGroupsValue(formValue);
    }

    public static void updateGroupsValue(SFormValue formValue) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                SRadioInputValue inputValue = (SRadioInputValue) value;
                // If several inputs of one group are checked, the one met last while iterating
                // getValues sets the group text.
                if (inputValue.isChecked()) {
                    SValue radioGroupValue = formValue.getValueByControlId(inputValue.getGroupId());
                    if (radioGroupValue != null) {
                        radioGroupValue.setTextValue(inputValue.getTextValue());
                        radioGroupValue.setEmpty(inputValue.getTextValue().isEmpty());
                    }
                }
            }
        }
    }
}
