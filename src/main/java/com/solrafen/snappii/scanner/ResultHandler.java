package com.solrafen.snappii.scanner;

/**
 * Callback marker for EncodeCodeAsyncTask; it declares no members.
 */
public interface ResultHandler {
}
