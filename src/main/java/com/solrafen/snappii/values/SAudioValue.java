/*
 * A recorded sound; it adds nothing to SFileValue, whose file handling it inherits.
 */
package com.solrafen.snappii.values;

/**
 * A sound recording.
 */
public class SAudioValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    public SAudioValue() {
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

}
