/*
 * Reads the app's PayPal settings from JSON into sandbox mode and the live app id.
 */
package com.solrafen.snappii.payments.paypal;

import com.google.gson.JsonObject;

/**
 * PayPal account of the app: {"sandbox": 1, "liveAppId": "..."}; sandbox mode uses PayPal's test
 * environment.
 */
public class PaypalSettings {

    private boolean sandbox;
    /**
     * Stays empty when the JSON has no liveAppId.
     */
    private String liveAppId = "";

    public static PaypalSettings fromJson(JsonObject json) {
        PaypalSettings settings = new PaypalSettings();
        // Only a value of 1 turns sandbox on; a missing key or a value of 2 leaves it false.
        settings.sandbox = json.has("sandbox") && json.get("sandbox").getAsInt() == 1;
        if (json.has("liveAppId")) {
            settings.liveAppId = json.get("liveAppId").getAsString();
        }
        return settings;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getLiveAppId() {
        return liveAppId;
    }
}
