/*
 * Persists AppInfo per user as Gson JSON in the "appInfo" shared preferences, keyed by the user's
 * numeric ID. store also writes one "lastUpdate" entry holding the current time in milliseconds,
 * and that entry is shared by all users. load returns null when no entry exists or the stored JSON
 * cannot be read.
 */
package com.solrafen.snappii.application.live;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.preferences.PreferenceManager;

import java.util.Calendar;

public class AppInfoCache {

    public void store(AppInfo appInfo, UserLoginInfo userLoginInfo) {
        SharedPreferences appInfoPrefs = getAppInfoPreferences();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after store already sees the new value.
        appInfoPrefs.edit()
                .putString(getAppInfoKey(userLoginInfo), appInfoToString(appInfo))
                .putString("lastUpdate", formatLastUpdate(Calendar.getInstance()))
                .apply();
    }

    public AppInfo load(UserLoginInfo userLoginInfo) {
        String key = getAppInfoKey(userLoginInfo);
        SharedPreferences appInfoPrefs = getAppInfoPreferences();
        AppInfo result = null;

        if (appInfoPrefs.contains(key)) {
            // A stored null counts as a missing entry.
            String appInfoString = appInfoPrefs.getString(key, null);
            if (appInfoString != null) {
                result = appInfoFromString(appInfoString);
            }
        }

        return result;
    }

    private AppInfo appInfoFromString(String appInfoString) throws JsonSyntaxException {
        AppInfo appInfo = null;

        try {
            // Gson fills the object's fields by reflection, not through AppInfo.fromJson, so the
            // stored text follows AppInfo's field layout rather than the server's "info" format.
            appInfo = new Gson().fromJson(appInfoString, AppInfo.class);
        } catch (JsonSyntaxException e) {
            // unreadable cached value is treated as missing
        }

        return appInfo;
    }

    private String appInfoToString(AppInfo appInfo) {
        return new GsonBuilder().create().toJson(appInfo);
    }

    private SharedPreferences getAppInfoPreferences() {
        return PreferenceManager.getSharedPreferences("appInfo");
    }

    private String getAppInfoKey(UserLoginInfo userLoginInfo) {
        return String.valueOf(userLoginInfo.getID());
    }

    private String formatLastUpdate(Calendar calendar) {
        return String.valueOf(calendar.getTimeInMillis());
    }
}
