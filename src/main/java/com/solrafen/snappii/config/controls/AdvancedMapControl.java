/*
 * A map variant of the advanced control. It reads the location field id and pin icon settings. An
 * optional annotation view supplies a popup size and child controls built through
 * Config.getButtonFromObj. A "tracking" object turns tracking on and is parsed into
 * TrackingSettings.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControlBase {

    /**
     * These strings stay null when their JSON keys are absent.
     */
    private String locationFieldId;
    private int annotationHeight;
    private int annotationWidth;
    /**
     * Stays null unless an annotation view was parsed, so callers must handle null.
     */
    private List<Control> annotationControls;
    /**
     * fromJson never sets this; it is filled only through its setter.
     */
    private String listRepresentationControlId;
    private String pinIcon;
    private String pinIconField;
    private boolean enableTracking = false;
    private TrackingSettings trackingSettings;

    public AdvancedMapControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config) {
        super.fromJson(json, config);
        if (json.get("locationFieldId") != null) {
            locationFieldId = json.get("locationFieldId").getAsString();
        }
        if (json.get("differentMapPinsIcon") != null) {
            pinIcon = json.get("differentMapPinsIcon").getAsString();
        }
        if (json.get("mapPinsImageFieldId") != null) {
            pinIconField = json.get("mapPinsImageFieldId").getAsString();
        }
        // An explicit JSON null for "annotationView" is treated as absent.
        if (json.get("annotationView") != null && !json.get("annotationView").isJsonNull()) {
            JsonObject cellViewObj = json.get("annotationView").getAsJsonObject();
            if(cellViewObj.get("cellHeight") != null) {
                // Height and width are stored raw, with no screen scale applied, and stay 0 when
                // absent.
                annotationHeight = cellViewObj.get("cellHeight").getAsInt();
            }
            if(cellViewObj.get("cellWidth") != null) {
                annotationWidth = cellViewObj.get("cellWidth").getAsInt();
            }
            // Once an annotation view is present, "cellControls" is required, and a missing array
            // throws here.
            JsonArray controlArray = cellViewObj.get("cellControls").getAsJsonArray();
            // A new list replaces any earlier one, so calling fromJson again does not add to old
            // controls.
            annotationControls = new ArrayList<>();
            for (int i = 0; i < controlArray.size(); i++) {
                annotationControls.add(config.getButtonFromObj(controlArray.get(i).getAsJsonObject()));
            }
        }
        // The key being present is enough to enable tracking. If its value is JSON null,
        // getAsJsonObject throws.
        if (json.has("tracking")) {
            enableTracking = true;
            JsonObject trackingSettingsJson = json.get("tracking").getAsJsonObject();
            trackingSettings = new TrackingSettings();
            trackingSettings.fromJson(trackingSettingsJson);
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<Control> getAnnotationControls() {
        return annotationControls;
    }

    public String getListRepresentationControlId() {
        return listRepresentationControlId;
    }

    public void setListRepresentationControlId(String listRepresentationControlId) {
        this.listRepresentationControlId = listRepresentationControlId;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

}
