package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * One element of a list cell layout: a text or image bound to an item field tag, placed by its
 * frame. Read from {"type": "text"|"image", "text": "<tag>", "url": "<tag>", "fontSize": "14",
 * "frame": {...}}.
 */
public class ListFieldControl {

    private String controlType = "";
    /**
     * Stays null when the JSON has no "frame" key.
     */
    private SnappiiFrame frame;
    private String text = "";
    /**
     * Kept as the text from the config; "0" when the key is absent.
     */
    private String fontSize = "0";
    private String url = "";

    public static ListFieldControl fromJson(JsonObject json) {
        ListFieldControl control = new ListFieldControl();
        if (json.has("type")) {
            // A number comes back as its text; an object or array value makes getAsString throw.
            control.controlType = json.get("type").getAsString();
        }
        if (json.has("frame")) {
            // A "frame" that is not an object makes getAsJsonObject throw.
            control.frame = SnappiiFrame.fromJson(json.get("frame").getAsJsonObject());
        }
        if (json.has("text")) {
            control.text = json.get("text").getAsString();
        }
        if (json.has("fontSize")) {
            control.fontSize = json.get("fontSize").getAsString();
        }
        if (json.has("url")) {
            control.url = json.get("url").getAsString();
        }
        return control;
    }

    public String getControlType() {
        return controlType;
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public String getText() {
        return text;
    }

    public String getFontSize() {
        return fontSize;
    }

    public String getUrl() {
        return url;
    }
}
