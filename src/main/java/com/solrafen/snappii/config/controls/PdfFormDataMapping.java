package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a PDF form field to a data source field for submission:
 * {"inputField": "...", "dataSourceField": "<field>", "fieldType": "text"}.
 */
public class PdfFormDataMapping {

    private String inputFieldId = "";
    private String fieldId = "";
    private String fieldType = "";

    public static PdfFormDataMapping fromJson(JsonObject json) {
        PdfFormDataMapping mapping = new PdfFormDataMapping();
        if (json.has("inputField")) {
            mapping.inputFieldId = json.get("inputField").getAsString();
        }
        if (json.has("dataSourceField")) {
            // Every angle bracket is removed, so "<price>" becomes "price". Brackets inside the id
            // are removed too.
            mapping.fieldId = json.get("dataSourceField").getAsString().replace("<", "").replace(">", "");
        }
        if (json.has("fieldType")) {
            mapping.fieldType = json.get("fieldType").getAsString();
        }
        return mapping;
    }

    /**
     * True when the mapping has no data source field or is marked "_dontuse_".
     */
    public boolean dontUse() {
        // A blank id also covers an absent key, since fieldId starts as the empty string.
        return StringUtils.isBlank(fieldId) || "_dontuse_".equals(fieldId);
    }

    public String getInputFieldId() {
        return inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }
}
