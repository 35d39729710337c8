package com.solrafen.snappii.application.exceptions;

/**
 * Thrown while loading a customizable app whose account is no longer active. It only carries the
 * reason; the splash screen picks the message shown to the user by its subtype.
 */
public class CustomizableAppExpiredException extends Exception {

    /**
     * Catching this type handles every inactive-account case; the subtypes tell them apart.
     */
    public CustomizableAppExpiredException(String message) {
        super(message);
    }

}
