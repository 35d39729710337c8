/*
 * A TextInput for counts that always reports auto-fill as enabled and takes its minimum value from
 * the JSON key "minLength", keeping 1 when the key is absent.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

public class CountInput extends TextInput {

    private int minValue = 1;

    public CountInput(SnappiiButton button, JsonObject json) {
        super(button, json);
        parseFromJson(json);
    }

    @Override
    public boolean isEnableAutoFill() {
        return true;
    }

    private void parseFromJson(JsonObject json) {
        if (json.has("minLength")) {
            minValue = json.get("minLength").getAsInt();
        }
    }

    public int getMinValue() {
        return minValue;
    }
}
