package com.solrafen.snappii.config.controls;

/**
 * How a control is shown: as a button that opens it, framed inside its form, over the whole
 * screen, or not at all. Read from the control's "viewType" ("button", "frame", "fullScreen",
 * "invisible").
 */
public enum ControlType {
    BUTTON("button"),
    FRAME("frame"),
    FULL_SCREEN("fullScreen"),
    INVISIBLE("invisible");

    private final String value;

    ControlType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive; unknown or null values give null.
     */
    public static ControlType fromValue(String value) {
        for (ControlType type : values()) {
            // equalsIgnoreCase returns false for a null argument, so null falls through to the
            // null result.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        // Callers must treat null as an unknown viewType, not as some default type.
        return null;
    }
}
