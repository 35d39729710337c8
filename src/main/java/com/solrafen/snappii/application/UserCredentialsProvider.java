/*
 * Keeps the logged-in user both in a field and as Gson JSON under the "userInfo" preferences key.
 * Reads load the stored JSON lazily, and writes update the field and the preferences together.
 * Every access holds the instance lock.
 */
package com.solrafen.snappii.application;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrafen.snappii.config.UserLoginInfo;

/**
 * The logged-in user, kept as JSON in preferences. Never answers null: with nobody logged in the
 * user is UserLoginInfo.EMPTY_USER.
 */
public class UserCredentialsProvider {
    private static final String TAG = UserCredentialsProvider.class.getSimpleName();
    private static final String KEY = "userInfo";

    private final SharedPreferences preferences;
    private UserLoginInfo userInfo;

    public UserCredentialsProvider(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized UserLoginInfo getUserInfo() {
        // The field works as a cache. While it is null (nothing read yet, logged out, or
        // unreadable JSON), each call reads the preferences again.
        if (userInfo == null) {
            String json = preferences.getString(KEY, null);
            if (json != null) {
                try {
                    userInfo = new Gson().fromJson(json, UserLoginInfo.class);
                } catch (JsonParseException e) {
                    Log.e(TAG, "Stored user is unreadable", e);
                }
            }
        }
        return userInfo != null ? userInfo : UserLoginInfo.EMPTY_USER;
    }

    /**
     * Storing null (or the empty user) logs the user out.
     */
    public synchronized void storeUserInfo(UserLoginInfo info) {
        // This is an identity check, so only the EMPTY_USER object itself logs the user out.
        if (info == null || info == UserLoginInfo.EMPTY_USER) {
            clear();
            return;
        }
        userInfo = info;
        // commit() writes synchronously, so the user is saved before the method returns.
        preferences.edit().putString(KEY, new Gson().toJson(info)).commit();
    }

    public synchronized void clear() {
        // Resetting the field makes the next getUserInfo read preferences that now hold no user,
        // so it answers the empty user.
        userInfo = null;
        preferences.edit().remove(KEY).commit();
    }
}
