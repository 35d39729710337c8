package com.solrafen.snappii.application;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Localized strings of the app from the server ("getLocalizableStrings"), kept in a cache. The
 * cached strings are used when there are any, and the server is asked only when there are none;
 * with preferServer (apps in development) the server is asked first and the cache is the fallback.
 */
public class CachedServerLocalizationProvider implements LocalizationProvider {
    private static final String TAG = CachedServerLocalizationProvider.class.getSimpleName();

    private final SnappiiAppModule appModule;
    private final LocalizationsCache cache;
    private final boolean preferServer;
    /**
     * This map is replaced whole on each load and never changed in place, so readers on other
     * threads see either the old strings or the new ones.
     */
    private volatile Map<String, String> strings = Collections.emptyMap();

    public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache) {
        this(appModule, cache, false);
    }

    public CachedServerLocalizationProvider(SnappiiAppModule appModule, LocalizationsCache cache, boolean preferServer) {
        this.appModule = appModule;
        this.cache = cache;
        this.preferServer = preferServer;
    }

    @Override
    public void load() {
        Map<String, String> loaded = null;
        // With preferServer the server is asked even when the cache holds strings; otherwise it is
        // asked only when the cache is empty.
        if (preferServer || cache.isEmpty()) {
            loaded = loadFromServer();
            // Only a non-empty answer replaces the cache, so a failed or empty answer keeps the
            // last good strings.
            if (loaded != null && !loaded.isEmpty()) {
                cache.store(loaded);
            }
        }
        if (loaded == null || loaded.isEmpty()) {
            loaded = cache.restore();
        }
        // The strings are copied, so later changes to the map that was loaded do not reach
        // readers.
        strings = new HashMap<>(loaded);
    }

    private Map<String, String> loadFromServer() {
        try {
            return appModule.getRequestor().getLocalizableStrings(appModule.getAppId(), null);
        } catch (Exception e) {
            Log.e(TAG, "Localized strings are not available from the server", e);
            return null;
        }
    }

    @Override
    public String getString(String key) {
        // A null key answers null without looking in the map.
        return key != null ? strings.get(key) : null;
    }
}
