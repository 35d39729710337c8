package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * One radio button; the buttons with the same "groupId" exclude each other. JSON keys: "groupId",
 * "value" (the text stored when it is checked), "fieldId".
 */
public class RadioInput extends FormInput implements HasFieldId {

    private String groupId = "";
    /**
     * Stays empty when the key is absent.
     */
    private String value = "";
    private FieldId fieldId = FieldId.EMPTY;

    public RadioInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        // FormInput's keys are read before the radio-specific ones.
        super.parseFromJson(json, config);
        if (json.has("groupId")) {
            groupId = json.get("groupId").getAsString();
        }
        if (json.has("value")) {
            value = json.get("value").getAsString();
        }
        // Assigned on every parse.
        fieldId = FieldId.parseFromJson(json, "fieldId");
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
