package com.solrafen.snappii.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Error reporting helpers.
 */
public final class Error {

    private Error() {
    }

    /**
     * The exception's stack trace (with its causes) as text, for log lines.
     */
    public static String getExceptionDetails(Exception exception) {
        return exception == null ? "" : ExceptionUtils.getStackTrace(exception);
    }
}
