package com.solrafen.snappii.values;

/**
 * The answer of a yes/no input, held as the text the input gives for yes or no.
 */
public class SBooleanValue extends SValue {

    private static final long serialVersionUID = 1L;

    /**
     * The yes/no text is kept as plain text in SValue.
     */
    public SBooleanValue() {
    }

    public SBooleanValue(String controlId) {
        super(controlId);
    }

}
