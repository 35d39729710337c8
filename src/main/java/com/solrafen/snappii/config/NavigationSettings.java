/*
 * Holds how the app's navigation is laid out: the navigation type, whether side navigation shows
 * user info, and a header image URL. fromJson takes the optional navigationSettings object from a
 * config and passes it to Gson with NavigationSettingsTypeAdapter registered for this class.
 * Without that key it returns bottom-tab navigation with no user info and no header image.
 */
package com.solrafen.snappii.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.typeadapters.NavigationSettingsTypeAdapter;

import java.io.Serializable;

public class NavigationSettings implements Serializable {

    /**
     * Values for navigationType; a freshly constructed instance has type 0, which is BOTTOM_TAB.
     */
    public static final int BOTTOM_TAB = 0;
    public static final int SIDE_NAVIGATION = 1;

    private int navigationType;
    private boolean showUserInfo;
    private String headerImageUrl;

    public static NavigationSettings fromJson(JsonObject jsonConfig) {
        NavigationSettings navigationSettings;

        // If the key exists but isn't a JSON object, getAsJsonObject throws rather than falling
        // back to the defaults.
        if (!jsonConfig.has("navigationSettings")) {
            navigationSettings = makeDefaultNavigationSettings();
        } else {
            JsonObject navigationThemeJson = jsonConfig.get("navigationSettings").getAsJsonObject();

            // A new Gson is built on every call, and the registered adapter decides how the JSON
            // maps onto the fields.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(NavigationSettings.class, new NavigationSettingsTypeAdapter())
                    .serializeNulls()
                    .create();

            navigationSettings = gson.fromJson(navigationThemeJson, NavigationSettings.class);
        }

        return navigationSettings;
    }

    private static NavigationSettings makeDefaultNavigationSettings() {
        NavigationSettings navigationSettings = new NavigationSettings();
        navigationSettings.setNavigationType(BOTTOM_TAB);
        navigationSettings.setShowUserInfo(false);
        navigationSettings.setHeaderImageUrl(null);

        return navigationSettings;
    }

    public NavigationSettings() {

    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    public void setShowUserInfo(boolean showUserInfo) {
        this.showUserInfo = showUserInfo;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public int getNavigationType() {
        return navigationType;
    }

    public boolean isShowSideNavigationUserInfo() {
        return showUserInfo;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }
}
