package com.solrafen.snappii.application.exceptions;

/**
 * The app's owner opened it after the owner's trial period ended.
 */
public class CustomizableAppOwnerTrialExpiredException extends CustomizableAppExpiredException {

    /**
     * This case is told apart from the paid-account case only by its type.
     */
    public CustomizableAppOwnerTrialExpiredException(String message) {
        super(message);
    }

}
