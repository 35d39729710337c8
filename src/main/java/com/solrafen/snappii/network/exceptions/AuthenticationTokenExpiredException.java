package com.solrafen.snappii.network.exceptions;

import java.io.IOException;

/**
 * The backend answered that the user's data-source token has expired ("Error:-2").
 */
public class AuthenticationTokenExpiredException extends IOException {

    /**
     * An IOException, so callers catching IOException also catch expiry.
     */
    public AuthenticationTokenExpiredException() {
        super("Authentication token expired");
    }

}
