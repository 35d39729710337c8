package com.solrafen.snappii.application.configloader;

/**
 * Keeps the last config text got from the server, with its version.
 */
public interface ConfigCache {
    /**
     * This may be null when the cache knows no version.
     */
    ConfigVersion getVersion();

    boolean isEmpty();

    String restore();

    void store(String config, ConfigVersion version);
}
