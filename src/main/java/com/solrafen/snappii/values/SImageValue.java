package com.solrafen.snappii.values;

/**
 * A picture: a photo, drawing or signature.
 */
public class SImageValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    /**
     * Holds only the path of SFileValue; a null or empty path means no picture.
     */
    public SImageValue() {
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

}
