/*
 * Reads a drawing input's configuration: FormInput's common flags, then an optional background
 * image URL and the bound FieldId.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * A drawing, signature or annotated photo stored as an image. JSON keys: "backgroundImageUrl",
 * "fieldId", "isSharingEnabled" (read for every control).
 */
public class DrawingInput extends FormInput implements HasFieldId {

    private String backgroundImageUrl = "";
    private FieldId fieldId = FieldId.EMPTY;

    public DrawingInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        // Without the key the URL stays empty; a present key can set any string.
        if (json.has("backgroundImageUrl")) {
            backgroundImageUrl = json.get("backgroundImageUrl").getAsString();
        }
        // Reassigned even when "fieldId" is absent, replacing the EMPTY initializer with
        // FieldId.parseFromJson's result.
        fieldId = FieldId.parseFromJson(json, "fieldId");
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
