package com.solrafen.snappii.network.exceptions;

/**
 * A failed call to the backend. The code is the HTTP status of the reply, or 0 when no reply came.
 */
public class NetworkException extends Exception {

    private final int code;

    /**
     * The code is the reply's HTTP status, or 0 when no reply came.
     */
    public NetworkException(String message, int code) {
        super(message);
        this.code = code;
    }

    public NetworkException(String message, Exception cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public NetworkException(Throwable cause, int code) {
        // The message is the cause's message; a null cause gives a null message.
        super(cause != null ? cause.getMessage() : null, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
