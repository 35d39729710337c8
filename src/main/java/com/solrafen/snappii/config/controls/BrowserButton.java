package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Shows a web page ("url"), inside the form or over the whole screen.
 */
public class BrowserButton extends SnappiiButton {

    private String url = "";

    /**
     * The URL is read in the constructor. An absent "url" leaves an empty string.
     */
    public BrowserButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("url")) {
            url = json.get("url").getAsString();
        }
    }

    public String getUrl() {
        return url;
    }
}
