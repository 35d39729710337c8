package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.utils.Utils;

/**
 * The outcome of a login or sign-up submit action: the credentials that were sent and the raw
 * server reply, which the login response handler turns into the logged-in user.
 */
public class LoginSignupActionResult extends ActionResult {

    private final String email;
    private final String password;
    private final SyncCallResult rawResult;

    /**
     * The credentials are kept as given, so the caller can use them together with the reply.
     */
    public LoginSignupActionResult(String actionType, String email, String password, SyncCallResult rawResult) {
        this.email = email;
        this.password = password;
        this.rawResult = rawResult;
        setActionType(actionType);
        // Success only means the call got a reply without an error. The user is read later, from
        // getRawResult.
        setSuccess(rawResult != null && !rawResult.hasError());
        // The text is what the user is shown: a success message, or the server's error text.
        if (isSuccess()) {
            setResult(Utils.getLocalString("loginSuccessMessage", "You have successfully logged in."));
        } else {
            setResult(SyncCallResult.getStringResult(rawResult));
        }
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public SyncCallResult getRawResult() {
        return rawResult;
    }
}
