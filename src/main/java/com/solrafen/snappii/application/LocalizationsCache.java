package com.solrafen.snappii.application;

import java.util.Map;

/**
 * Keeps the last localized strings got from the server.
 */
public interface LocalizationsCache {
    boolean isEmpty();

    /**
     * The provider uses these strings when the server gives none.
     */
    Map<String, String> restore();

    void store(Map<String, String> localizations);
}
