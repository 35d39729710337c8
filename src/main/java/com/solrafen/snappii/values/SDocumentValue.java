package com.solrafen.snappii.values;

/**
 * A document picked from the device or another app.
 */
public class SDocumentValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    /**
     * Holds only the path of SFileValue; a null or empty path means no document.
     */
    public SDocumentValue() {
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

}
