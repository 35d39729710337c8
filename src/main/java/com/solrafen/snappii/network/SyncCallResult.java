package com.solrafen.snappii.network;

import com.solrafen.snappii.network.exceptions.NetworkException;

/**
 * The outcome of one backend call: the reply text, or the error that replaced it.
 */
public class SyncCallResult {

    public String validResponse;
    public String errorMessage;
    public Integer errorCode;
    public NetworkException exception;

    /**
     * Only exception decides. errorMessage or errorCode on their own do not mark an error.
     */
    public boolean hasError() {
        return exception != null;
    }

    /**
     * The text a caller reads from the result: the error message when the call failed, otherwise
     * the reply. Null for a null result.
     */
    public static String getStringResult(SyncCallResult result) {
        if (result == null) {
            return null;
        }
        // Both outcomes come back as a String, so callers that must tell a failure from a reply
        // check hasError().
        return result.hasError() ? result.errorMessage : result.validResponse;
    }

    @Override
    public String toString() {
        return hasError()
                ? "SyncCallResult{error " + errorCode + ": " + errorMessage + "}"
                : "SyncCallResult{" + validResponse + "}";
    }

}
