/*
 * Parses the server's app info response into a config version and optional customized-app details,
 * both read from its "info" object. A version that fails with a JsonParseException becomes -1. A
 * customizedApp block that fails to parse becomes null.
 */
package com.solrafen.snappii.application.live;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.application.configloader.ConfigVersion;

import java.text.ParseException;

public class AppInfo {
    private ConfigVersion configVersion;
    private CustomizedAppInfo customizedAppInfo;

    public ConfigVersion getConfigVersion() {
        return configVersion;
    }

    public CustomizedAppInfo getCustomizedAppInfo() {
        return customizedAppInfo;
    }

    public static AppInfo fromJson(String jsonString) {
        JsonObject appInfoJson = new JsonParser().parse(jsonString).getAsJsonObject().getAsJsonObject("info");

        AppInfo appInfo = new AppInfo();

        try {
            appInfo.configVersion = new ConfigVersion(appInfoJson.get("version").getAsLong());
        } catch (JsonParseException ex) {
            // -1 marks a version that could not be read.
            appInfo.configVersion = new ConfigVersion(-1L);
        }

        // When the key is absent, customizedAppInfo stays null, the same as a failed parse.
        if (appInfoJson.has("customizedApp")) {
            try {
                appInfo.customizedAppInfo = CustomizedAppInfo.fromJson(appInfoJson.getAsJsonObject("customizedApp"));
            } catch (ParseException ex) {
                appInfo.customizedAppInfo = null;
            }
        }

        return appInfo;
    }

}
