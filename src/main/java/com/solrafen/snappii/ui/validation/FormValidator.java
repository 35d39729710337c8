/*
 * Validates a filled form value against the configured controls and returns the first error,
 * tagged with the failing control id and page index. validateForm walks the form's pages from the
 * config in order, then any extra formInputs not on a page. Each control goes through
 * validateControl, which skips calculated and disabled inputs, checks the required rule, then runs
 * textInputValidation for text inputs.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the inputs of a form before it is saved or submitted: required inputs must hold a value,
 * and text inputs must match their data type (email, phone, web address, custom pattern) and
 * length or number limit. The first failing input, in page order, is reported with its page.
 */
public class FormValidator {

    public ValidationResult validateForm(List<FormInput> formInputs, SFormValue formValue) {
        // Collects each id already validated, so an input listed in formInputs and also on a page
        // is checked only once.
        Set<String> checked = new HashSet<>();
        List<List<Control>> pages = getPages(formValue);
        for (int page = 0; page < pages.size(); page++) {
            for (Control control : pages.get(page)) {
                checked.add(control.getControlId());
                ValidationResult result = validateControl(control, formValue);
                if (result.getStatus() != ValidationResult.STATUS_OK) {
                    // page is the zero-based index into the config's pages, e.g. a failure on the
                    // second page reports 1.
                    return result.forControl(control.getControlId(), page);
                }
            }
        }
        if (formInputs != null) {
            for (FormInput input : formInputs) {
                // Set.add returns false for an id already seen, which skips it; inputs not on any
                // page are reported on page 0.
                if (checked.add(input.getControlId())) {
                    ValidationResult result = validateControl(input, formValue);
                    if (result.getStatus() != ValidationResult.STATUS_OK) {
                        return result.forControl(input.getControlId(), 0);
                    }
                }
            }
        }
        return ValidationResult.OK;
    }

    /**
     * The pages of the form control the value belongs to; none when the config does not know it.
     */
    private List<List<Control>> getPages(SFormValue formValue) {
        // Without an application instance or a matching control no pages are read, and only
        // formInputs are checked.
        Config config = SnappiiApplication.getInstance() != null ? SnappiiApplication.getConfig() : null;
        Control form = config != null && formValue != null ? config.getControlById(formValue.getControlId()) : null;
        List<List<Control>> pages = form != null ? form.getPages() : null;
        return pages != null ? pages : new ArrayList<List<Control>>();
    }

    ValidationResult validateControl(Control control, SFormValue formValue) {
        // Calculated fields return OK before any rule runs.
        if (control instanceof CalculatedField) {
            return ValidationResult.OK;
        }
        SValue value = formValue.getValueByControlId(control.getControlId());
        if (value != null && !value.isEnabled()) {
            // Hidden or disabled inputs are not checked.
            return ValidationResult.OK;
        }
        String text = ValidationsFactory.textOf(value);
        // The required rule runs first, so an empty required field reports that rather than a
        // format error; a blank text counts as empty.
        if (isRequired(control) && StringUtils.isBlank(text)) {
            return ValidationResult.error("Please fill in the required field \"" + getTitle(control) + "\"");
        }
        if (control instanceof TextInput) {
            ValidationResult result = textInputValidation((TextInput) control).validate(value);
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                // The text check's message is kept, and the control's title is appended in quotes.
                return ValidationResult.error(result.getMessage() + " (\"" + getTitle(control) + "\")");
            }
        }
        return ValidationResult.OK;
    }

    static boolean isRequired(Control control) {
        if (control instanceof FormInput) {
            // Only FormInput controls can be required; any other control returns false.
            return ((FormInput) control).isRequired();
        }
        return false;
    }

    /**
     * The same checks STextInputView runs while the user types.
     */
    static Validation textInputValidation(TextInput input) {
        CompoundValidation validations = new CompoundValidation();
        DataType dataType = input.getDataType();
        if (DataType.EMAIL.equals(dataType)) {
            validations.add(ValidationsFactory.email());
        } else if (DataType.PHONE.equals(dataType)) {
            validations.add(ValidationsFactory.phone());
        } else if (DataType.WEB_SITE.equals(dataType)) {
            validations.add(ValidationsFactory.webAddress());
        } else if (DataType.CUSTOM.equals(dataType)) {
            Instructions instructions = input.getInstructions();
            // A custom type without a non-empty regex adds no pattern check.
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }
        // A maxValue of 0 adds no limit. For NUMBER and CURRENCY it is passed to maxNumber as a
        // BigDecimal, and for other types to maxChars, e.g. 10 on a text input goes to
        // maxChars(10).
        if (input.getMaxValue() != 0) {
            if (DataType.NUMBER.equals(dataType) || DataType.CURRENCY.equals(dataType)) {
                validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(input.getMaxValue())));
            } else {
                validations.add(ValidationsFactory.maxChars(input.getMaxValue()));
            }
        }
        return validations;
    }

    private static String getTitle(Control control) {
        // The title falls back from label to name to control id, skipping blank values.
        if (StringUtils.isNotBlank(control.getLabel())) {
            return control.getLabel();
        }
        if (StringUtils.isNotBlank(control.getName())) {
            return control.getName();
        }
        return control.getControlId();
    }
}
