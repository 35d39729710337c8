/*
 * Chains Validation checks so that a caller gets a single result from several.
 */
package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Several checks run in the order they were added; the first failure is the result.
 */
public class CompoundValidation implements Validation {
    private final List<Validation> validations = new ArrayList<>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        // Once a check fails, the later checks are not run, so the order decides which message the
        // user sees.
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                return result;
            }
        }
        // With no checks added the result is OK as well; isEmpty tells that case apart.
        return ValidationResult.OK;
    }
}
