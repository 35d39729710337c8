/*
 * Reads banner ad settings from one JSON object; an absent key leaves the banner off or the unit
 * id empty.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Banner ad settings of a control: {"showBanner": 1, "adUnitId": "..."}.
 */
public class AdSettings {

    private boolean showBanner;
    private String adUnitId = "";

    public static AdSettings fromJson(JsonObject json) {
        AdSettings settings = new AdSettings();
        // Only the number 1 turns the banner on; 0 or 2 give false, and a non-numeric value makes
        // getAsInt throw.
        settings.showBanner = json.has("showBanner") && json.get("showBanner").getAsInt() == 1;
        if (json.has("adUnitId")) {
            settings.adUnitId = json.get("adUnitId").getAsString();
        }
        return settings;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
