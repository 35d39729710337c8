/*
 * Serves a previously stored config from a ConfigCache as a local source, returning null without
 * restoring when the cache is empty; its version is whatever the cache reports.
 */
package com.solrafen.snappii.application.configloader;

public class CachedConfigProvider extends ConfigProvider {

    private ConfigCache configCache;

    public CachedConfigProvider(ConfigCache configCache) {
        this.configCache = configCache;
    }

    @Override
    public ConfigVersion getVersion() {
        return configCache.getVersion();
    }

    @Override
    public String getConfig() {
        return isAvailable() ? configCache.restore() : null;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public boolean isAvailable() {
        return !configCache.isEmpty();
    }
}
