package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Shares the form's report; "sharePredefinedOnly" (1) keeps it enabled even when the form has no
 * shareable inputs.
 */
public class ShareButton extends SnappiiButton {

    private boolean sharePredefinedOnly;

    public ShareButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("sharePredefinedOnly")) {
            // Only the number 1 turns it on. 0, 2 or a missing key leave it false.
            sharePredefinedOnly = json.get("sharePredefinedOnly").getAsInt() == 1;
        }
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }
}
