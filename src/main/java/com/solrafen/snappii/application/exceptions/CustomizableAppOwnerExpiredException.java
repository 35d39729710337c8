package com.solrafen.snappii.application.exceptions;

/**
 * The app's owner opened it after the owner's paid account expired.
 */
public class CustomizableAppOwnerExpiredException extends CustomizableAppExpiredException {

    /**
     * This is a subtype of the expiry exception, so handlers of the base type catch it too.
     */
    public CustomizableAppOwnerExpiredException(String message) {
        super(message);
    }

}
