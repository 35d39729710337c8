package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Opens another control ("referControlId"), or scrolls to it when it is on the same form.
 */
public class NavigationButton extends SnappiiButton {

    private String referControlId = "";

    public NavigationButton(SnappiiButton button, JsonObject json) {
        super(button);
        // An absent key leaves the empty string, so callers should test for empty rather than
        // null.
        if (json.has("referControlId")) {
            referControlId = json.get("referControlId").getAsString();
        }
    }

    public String getReferControlId() {
        return referControlId;
    }
}
