package com.solrafen.snappii.values;

/**
 * A number, held as its decimal text ("12.5"); blank text counts as no number.
 */
public class SNumericValue extends SValue {

    private static final long serialVersionUID = 1L;

    public SNumericValue() {
    }

    public SNumericValue(String controlId) {
        super(controlId);
    }

    /** Keeps the text trimmed; blank text leaves the value empty. */
    @Override
    public void setTextValue(String textValue) {
        // Null stays null, and "  12.5 " is stored as "12.5". The text is not checked to be a
        // number.
        String trimmed = textValue != null ? textValue.trim() : null;
        super.setTextValue(trimmed);
        setEmpty(trimmed == null || trimmed.isEmpty());
    }

}
