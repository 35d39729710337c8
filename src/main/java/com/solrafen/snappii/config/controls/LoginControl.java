package com.solrafen.snappii.config.controls;

/**
 * The login form: its inputs carry "loginField" (email, password) and it submits with a
 * "submitLogin" action.
 */
public class LoginControl extends UniversalFormControl {

    /**
     * Adds no state of its own. It differs from a plain form only in its type.
     */
    public LoginControl(SnappiiButton button) {
        super(button);
    }
}
