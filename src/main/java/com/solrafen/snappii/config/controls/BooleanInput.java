/*
 * Reads a yes/no input's configuration. After FormInput's common flags, each present key overrides
 * its default, and fieldId is reassigned from FieldId.parseFromJson whether or not "fieldId"
 * exists.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * A yes/no switch. JSON keys: "yesValue", "noValue" (the texts stored for on and off, default
 * "Yes"/"No"), "default" (1 starts it on), "fieldId".
 */
public class BooleanInput extends FormInput implements HasFieldId {

    /**
     * Texts stored for the on and off states; a present key can replace them with any string,
     * including an empty one.
     */
    private String yesValue = "Yes";
    private String noValue = "No";
    private boolean defaultValue;
    private FieldId fieldId = FieldId.EMPTY;

    public BooleanInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        if (json.has("yesValue")) {
            yesValue = json.get("yesValue").getAsString();
        }
        if (json.has("noValue")) {
            noValue = json.get("noValue").getAsString();
        }
        if (json.has("default")) {
            // Only the integer 1 turns the default on, so 0, 2 or -1 leave it off; a value that is
            // not a number makes getAsInt throw.
            defaultValue = json.get("default").getAsInt() == 1;
        }
        fieldId = FieldId.parseFromJson(json, "fieldId");
    }

    public String getYesValue() {
        return yesValue;
    }

    public String getNoValue() {
        return noValue;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
