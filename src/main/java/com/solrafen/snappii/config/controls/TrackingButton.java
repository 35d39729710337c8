/*
 * Captures a tracking button's settings once in its constructor and exposes them through read-only
 * getters. Each key is optional: an absent one keeps the field default, and the mapping list keeps
 * the order of the JSON array.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a geotracking session that stores points in a data source. JSON keys: "dataSourceId",
 * "dataMapping" ([{"dataSourceField", "formula"}]), "synchTime" and "collectionTime" (seconds),
 * "showNotification" (1), "needSubmitForm" (1).
 */
public class TrackingButton extends SnappiiButton {

    /**
     * Zero when the JSON has no dataSourceId.
     */
    private int datasourceId;
    private final List<TrackingDataMapping> dataMapping = new ArrayList<>();
    private int synchTime = 60;
    private int collectionTime = 10;
    /**
     * On unless the key is present: "showNotification": 0, or any number other than 1, turns it
     * off.
     */
    private boolean showNotification = true;
    private boolean needSubmitForm;

    public TrackingButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("dataSourceId")) {
            datasourceId = json.get("dataSourceId").getAsInt();
        }
        if (json.has("dataMapping")) {
            // Each entry must be a JSON object; TrackingDataMapping strips the angle brackets from
            // its field id.
            for (JsonElement mapping : json.get("dataMapping").getAsJsonArray()) {
                dataMapping.add(TrackingDataMapping.fromJson(mapping.getAsJsonObject()));
            }
        }
        if (json.has("synchTime")) {
            synchTime = json.get("synchTime").getAsInt();
        }
        if (json.has("collectionTime")) {
            collectionTime = json.get("collectionTime").getAsInt();
        }
        if (json.has("showNotification")) {
            showNotification = json.get("showNotification").getAsInt() == 1;
        }
        if (json.has("needSubmitForm")) {
            // True only for exactly 1; when the key is absent it stays false.
            needSubmitForm = json.get("needSubmitForm").getAsInt() == 1;
        }
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    /**
     * The live list, not a copy.
     */
    public List<TrackingDataMapping> getDataMapping() {
        return dataMapping;
    }

    public int getSynchTime() {
        return synchTime;
    }

    public int getCollectionTime() {
        return collectionTime;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isNeedSubmitForm() {
        return needSubmitForm;
    }
}
