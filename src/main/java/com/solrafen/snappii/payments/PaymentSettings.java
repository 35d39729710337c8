package com.solrafen.snappii.payments;

import com.google.gson.JsonObject;

/**
 * Card payment settings of the app: {"liveMode": 1} sends cards and payments to the payment
 * service's live account; absent or 0 uses its test account. "currency" is the payments' currency
 * (USD when absent).
 */
public class PaymentSettings {

    private boolean liveMode;
    private String currency = "USD";

    public static PaymentSettings fromJson(JsonObject json) {
        PaymentSettings settings = new PaymentSettings();
        // Only a value of exactly 1 turns live mode on; 0, 2, missing or JSON null keep test mode.
        // A non-numeric value throws NumberFormatException.
        settings.liveMode = json != null && json.has("liveMode") && !json.get("liveMode").isJsonNull()
                && json.get("liveMode").getAsInt() == 1;
        // A null json, a missing key or JSON null keeps "USD".
        if (json != null && json.has("currency") && !json.get("currency").isJsonNull()) {
            settings.currency = json.get("currency").getAsString();
        }
        return settings;
    }

    public boolean isLiveMode() {
        return liveMode;
    }

    public String getCurrency() {
        return currency;
    }
}
