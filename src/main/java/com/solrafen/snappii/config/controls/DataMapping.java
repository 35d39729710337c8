/*
 * Parses one binding of a form input to a data source field from JSON, stripping angle brackets
 * from both ids.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Ties a form input to a data source field: {"inputField": "ctrlId", "dataSourceField": "<field>"}.
 */
public class DataMapping {

    private String inputFieldId = "";
    private String fieldId = "";

    public static DataMapping fromJson(JsonObject json) {
        DataMapping mapping = new DataMapping();
        if (json.has("inputField")) {
            // Removing < and > turns "<price>" into "price". When a key is absent, its id stays an
            // empty string rather than null.
            mapping.inputFieldId = json.get("inputField").getAsString().replace("<", "").replace(">", "");
        }
        if (json.has("dataSourceField")) {
            mapping.fieldId = json.get("dataSourceField").getAsString().replace("<", "").replace(">", "");
        }
        return mapping;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
