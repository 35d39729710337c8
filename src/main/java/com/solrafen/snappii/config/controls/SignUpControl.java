package com.solrafen.snappii.config.controls;

/**
 * The registration form: its inputs carry "loginField" and it submits with a "submitSignUp"
 * action.
 */
public class SignUpControl extends UniversalFormControl {

    /**
     * Adds no state of its own. It differs from a plain form only in its type.
     */
    public SignUpControl(SnappiiButton button) {
        super(button);
    }
}
