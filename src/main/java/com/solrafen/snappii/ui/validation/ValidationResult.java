package com.solrafen.snappii.ui.validation;

/**
 * Outcome of a validation. Status 0 means valid; any other status carries a message (a text or a
 * localization key) and, for a form, the control and page to show.
 */
public class ValidationResult {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    /**
     * Shared by every passing check. forControl builds a new result, so this one never gets a
     * control or a page.
     */
    public static final ValidationResult OK = new ValidationResult(STATUS_OK, null);

    private final int status;
    private final String message;
    /**
     * Null and page 0 until forControl places the failure on a form control.
     */
    private String controlId;
    private int page;

    public ValidationResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public static ValidationResult error(String message) {
        return new ValidationResult(STATUS_ERROR, message);
    }

    /**
     * The same failure, placed on a control of a form page.
     */
    public ValidationResult forControl(String controlId, int page) {
        // A copy, so OK and results returned by a validation are never changed.
        ValidationResult result = new ValidationResult(status, message);
        result.controlId = controlId;
        result.page = page;
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getControlId() {
        return controlId;
    }

    public int getPage() {
        return page;
    }
}
