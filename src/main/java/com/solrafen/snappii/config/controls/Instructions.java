package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Help text shown for an input and the regular expression its value must match:
 * {"text": "...", "validationRegex": "..."}.
 */
public class Instructions {

    private String text = "";
    private String validationRegex = "";

    /**
     * Absent keys leave both values as the empty string, never null. A key present with a JSON
     * null value makes getAsString throw.
     */
    public static Instructions fromJson(JsonObject json) {
        Instructions instructions = new Instructions();
        if (json.has("text")) {
            instructions.text = json.get("text").getAsString();
        }
        if (json.has("validationRegex")) {
            instructions.validationRegex = json.get("validationRegex").getAsString();
        }
        return instructions;
    }

    public String getText() {
        return text;
    }

    public String getValidationRegex() {
        return validationRegex;
    }
}
