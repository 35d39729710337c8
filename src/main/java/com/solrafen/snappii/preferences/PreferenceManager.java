package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;

/**
 * The app's named SharedPreferences and the AppPrefs of the loaded app.
 */
public class PreferenceManager {
    /**
     * Each app key gets its own preferences file: key "42" uses "configStorage_42".
     */
    private static final String CONFIG_STORAGE_PREFIX = "configStorage_";

    private static AppPrefs appPrefs;

    private PreferenceManager() {
    }

    /** Private SharedPreferences of that name. */
    public static SharedPreferences getSharedPreferences(final String name) {
        return SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The preferences that cache the config of the app with that key. */
    public static SharedPreferences getConfigStoragePreferences(final String appKey) {
        return getSharedPreferences(CONFIG_STORAGE_PREFIX + appKey);
    }

    /**
     * The preferences of the loaded app (keyed by its app id; "" while no app is loaded), made on
     * first use and kept until resetCache().
     */
    public static synchronized AppPrefs getAppPrefs() {
        final String key = currentAppKey();
        // Rebuilt whenever the loaded app changes, so the returned AppPrefs always belong to the
        // current key.
        if (appPrefs == null || !key.equals(appPrefs.getKey())) {
            appPrefs = new AppPrefs(SnappiiApplication.getContext(), key);
        }
        return appPrefs;
    }

    /** Forgets the kept AppPrefs, so the next getAppPrefs() follows a newly loaded app. */
    public static synchronized void resetCache() {
        appPrefs = null;
    }

    /**
     * "" when there is no application instance or no app module yet. Otherwise it is the app id as
     * text, for example 42 gives "42".
     */
    private static String currentAppKey() {
        final SnappiiApplication app = SnappiiApplication.getInstance();
        final SnappiiAppModule module = app != null ? app.getAppModule() : null;
        return module != null ? String.valueOf(module.getAppId()) : "";
    }
}
