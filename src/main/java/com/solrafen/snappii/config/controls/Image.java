package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;

/**
 * Shows a fixed image ("imageUrl", read for every control) or the image of a record field
 * ("imageFieldId").
 */
public class Image extends SnappiiButton implements HasFieldId {

    private FieldId imageFieldId = FieldId.EMPTY;

    public Image(SnappiiButton button) {
        super(button);
    }

    public void parseFromJson(JsonObject json) {
        // Assigned on every parse, so a later parse replaces any value set through
        // setImageFieldId.
        imageFieldId = FieldId.parseFromJson(json, "imageFieldId");
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    @Override
    public FieldId getFieldId() {
        return imageFieldId;
    }
}
