package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * A field of a tracking point record and the formula that computes its value:
 * {"dataSourceField": "<field>", "formula": "..."}.
 */
public class TrackingDataMapping {

    private String fieldId = "";
    private String formula = "";

    public static TrackingDataMapping fromJson(JsonObject json) {
        TrackingDataMapping mapping = new TrackingDataMapping();
        if (json.has("dataSourceField")) {
            // Angle brackets are removed, so "<speed>" becomes "speed". Absent keys leave empty
            // strings.
            mapping.fieldId = json.get("dataSourceField").getAsString().replace("<", "").replace(">", "");
        }
        if (json.has("formula")) {
            mapping.formula = json.get("formula").getAsString();
        }
        return mapping;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFormula() {
        return formula;
    }
}
