/*
 * Holds the layout and text settings of one text control, filled from its JSON by parseFromJson
 * and then read or overridden through the setters. Parsing needs a non-null Config, since the font
 * size is scaled by it in both branches; keys that are absent keep the field defaults, except the
 * font size and the field id, which every parse assigns.
 */
package com.solrafen.snappii.config.controls;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * A text on a form or in a list cell: fixed ("text") or taken from a record field
 * ("textFieldId"). Other JSON keys: "alignment" (left, right, center), "verticalAlign" (top,
 * middle, bottom), "fontSize" (designer units), "color".
 */
public class Label extends SnappiiButton implements HasFieldId {

    private String text = "";
    private String textAlignment = "left";
    private String verticalAlign = "middle";
    /**
     * Zero until parseFromJson or setFontSize runs; after parsing it is in pixels, not designer
     * units.
     */
    private float fontSize;
    private int color = Color.BLACK;
    private FieldId textFieldId = FieldId.EMPTY;

    public Label(SnappiiButton button) {
        super(button);
    }

    public void parseFromJson(JsonObject json, Config config) {
        if (json.has("text")) {
            text = json.get("text").getAsString();
        }
        if (json.has("alignment")) {
            textAlignment = json.get("alignment").getAsString();
        }
        if (json.has("verticalAlign")) {
            verticalAlign = json.get("verticalAlign").getAsString();
        }
        // A given size is scaled vertically and the fallback horizontally: "fontSize": 14 with
        // getScaleY() of 2 gives 28, while an absent key takes getInitTextSize() times
        // getScaleX().
        if (json.has("fontSize")) {
            fontSize = (float) (json.get("fontSize").getAsDouble() * config.getScaleY());
        } else {
            fontSize = (float) (config.getInitTextSize() * config.getScaleX());
        }
        if (json.has("color")) {
            color = Config.jsonToColor(json.get("color").getAsJsonObject());
        }
        // Reassigned on each parse, so JSON without textFieldId replaces a value set earlier with
        // whatever FieldId.parseFromJson returns for a missing key.
        textFieldId = FieldId.parseFromJson(json, "textFieldId");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * In pixels.
     */
    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTextFieldId(FieldId textFieldId) {
        this.textFieldId = textFieldId;
    }

    @Override
    public FieldId getFieldId() {
        return textFieldId;
    }
}
