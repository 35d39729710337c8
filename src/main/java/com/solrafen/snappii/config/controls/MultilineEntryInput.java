/*
 * A table input that, after the base table parse, reads an optional placeholder message, optional
 * instructions and a remove-all button flag from JSON. The getters only expose these values.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class MultilineEntryInput extends AbstractTableInput {

    private String placeholderMessage = "";
    private boolean showRemoveAllButton = false;
    /**
     * Stays null unless "instructions" is present; that value must be a JSON object, or
     * getAsJsonObject throws.
     */
    private Instructions instructions = null;

    public MultilineEntryInput(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        if (json.has("placeholderMessage")) {
            placeholderMessage = json.get("placeholderMessage").getAsString();
        }
        if (json.has("instructions")) {
            instructions = Instructions.fromJson(json.get("instructions").getAsJsonObject());
        }
        if (json.has("showRemoveAllButton")) {
            // Only the integer 1 turns the button on; 0 or any other number leaves it off, and a
            // non-numeric value makes getAsInt throw.
            showRemoveAllButton = json.get("showRemoveAllButton").getAsInt() == 1;
        }
    }

    public String getPlaceholderMessage() {
        return placeholderMessage;
    }

    public Instructions getInstructions() {
        return instructions;
    }

    public boolean isShowRemoveAllButton() {
        return showRemoveAllButton;
    }
}
