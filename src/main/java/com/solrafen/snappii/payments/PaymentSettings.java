package com.solrafen.snappii.payments;

import com.google.gson.JsonObject;

/**
 * Card payment settings of the app: {"liveMode": 1} sends cards and payments to the payment
 * service's live account; absent or 0 uses its test account.
 */
public class PaymentSettings {

    private boolean liveMode;

    public static PaymentSettings fromJson(JsonObject json) {
        PaymentSettings settings = new PaymentSettings();
        settings.liveMode = json != null && json.has("liveMode") && !json.get("liveMode").isJsonNull()
                && json.get("liveMode").getAsInt() == 1;
        return settings;
    }

    public boolean isLiveMode() {
        return liveMode;
    }
}
