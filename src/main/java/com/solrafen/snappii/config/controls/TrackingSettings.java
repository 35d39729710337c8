/*
 * Holds the data source and session field a map reads tracked routes from, filled by calling
 * fromJson on an existing instance.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Which tracked routes a map shows: {"dataSourceId": 7, "sessionFieldId": "<field>"}.
 */
public class TrackingSettings {

    /**
     * Stays -1 when the key is absent.
     */
    private int dataSourceId = -1;
    private String sessionFieldId = "";

    public void fromJson(JsonObject json) {
        if (json.has("dataSourceId")) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }
        if (json.has("sessionFieldId")) {
            // Strips the angle brackets, so "<session>" becomes "session".
            sessionFieldId = json.get("sessionFieldId").getAsString().replace("<", "").replace(">", "");
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getSessionFieldId() {
        return sessionFieldId;
    }
}
