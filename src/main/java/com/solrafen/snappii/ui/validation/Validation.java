package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

/**
 * One check of an input value.
 */
public interface Validation {
    /**
     * A passing value gives a result whose status is ValidationResult.STATUS_OK.
     */
    ValidationResult validate(SValue value);
}
