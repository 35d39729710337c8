package com.solrafen.snappii.scanner;

/**
 * Told on the main thread what EncodeCodeAsyncTask made of a scan.
 */
public interface ResultHandler {
    void onResult(DecodeResult result);

    /**
     * The scan held no code (e.g. the scanner was left), or its image could not be written.
     */
    void onError(Exception e);
}
