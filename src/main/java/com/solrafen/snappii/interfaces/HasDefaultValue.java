package com.solrafen.snappii.interfaces;

/**
 * A control whose config gives a default value (the text or formula it starts with).
 */
public interface HasDefaultValue {

    /**
     * The raw config text, which may be a formula rather than a final value.
     */
    String getDefaultValue();

}
