package com.solrafen.snappii.preferences;

import android.content.SharedPreferences;

/**
 * Preferences whose Gson-backed properties carry the version of the code that wrote them: a value
 * written under another getImplementationVersion() reads as absent, since its layout may not fit
 * the current classes any more. Plain values of the subclass are not touched.
 */
public abstract class VersionedPrefs {
    /**
     * The version sits next to each key: "address" has its version under "address.__version".
     */
    private static final String VERSION_SUFFIX = ".__version";

    protected VersionedPrefs() {
    }

    protected abstract int getImplementationVersion();

    protected abstract SharedPreferences getSharedPreferences();

    /** The JSON stored under the key by this version, or null. */
    String readValue(final String key) {
        final SharedPreferences prefs = getSharedPreferences();
        // A key with no version entry reads as -1, so it counts as absent. This includes values
        // written before versioning.
        if (prefs.getInt(key + VERSION_SUFFIX, -1) != getImplementationVersion()) {
            return null;
        }
        return prefs.getString(key, null);
    }

    /** Stores the JSON under the key with this version; null removes it. */
    void writeValue(final String key, final String json) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (json == null) {
            editor.remove(key).remove(key + VERSION_SUFFIX);
        } else {
            editor.putString(key, json).putInt(key + VERSION_SUFFIX, getImplementationVersion());
        }
        // apply() updates the in-memory values at once and writes to disk later, so a following
        // readValue() already sees the change.
        editor.apply();
    }
}
