package com.solrafen.snappii.config;

import android.graphics.Color;

import com.google.gson.JsonObject;

/**
 * Background and pressed colours of a control, read from "backgroundColor" and "pressColor" of the
 * theme object.
 */
public class ControlTheme {

    /**
     * Light grey background and grey press colour stay until the theme JSON gives an object for
     * the key.
     */
    private int backgroundColor = Color.LTGRAY;
    private int pressColor = Color.GRAY;

    public ControlTheme() {
    }

    /**
     * Keys that are absent keep the defaults.
     */
    public void parseFromJsonConfig(JsonObject json, Config config) {
        // A value that is not a JSON object, such as a string or a number, is ignored and the
        // default stays.
        if (json.has("backgroundColor") && json.get("backgroundColor").isJsonObject()) {
            backgroundColor = Config.jsonToColor(json.get("backgroundColor").getAsJsonObject());
        }
        if (json.has("pressColor") && json.get("pressColor").isJsonObject()) {
            pressColor = Config.jsonToColor(json.get("pressColor").getAsJsonObject());
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPressColor() {
        return pressColor;
    }
}
