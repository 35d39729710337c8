package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Lists the reviews of the business shown by the form. The business comes from the JSON key
 * "business": {"name": "..", "address": [{"text": "..", "latitude": .., "longitude": ..}]}.
 */
public class ReviewListControl extends SnappiiButton {

    /**
     * Null when the config gives no "business"; the list then shows no reviews.
     */
    private Business business;

    public ReviewListControl(SnappiiButton button, JsonObject json) {
        super(button);
        // A "business" that is JSON null, a string or an array is ignored, and business stays
        // null.
        if (json.has("business") && json.get("business").isJsonObject()) {
            business = Business.fromJson(json.getAsJsonObject("business"));
        }
    }

    public Business getBusiness() {
        return business;
    }
}
