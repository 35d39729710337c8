/*
 * Collects the ids of the controls to refresh from the "selectControls" array at construction, in
 * array order; an absent key leaves the list empty.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the data source backed controls listed in "selectControls" (control ids) when tapped.
 */
public class SelectButton extends SnappiiButton {

    private final List<String> selectControls = new ArrayList<>();

    public SelectButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("selectControls")) {
            for (JsonElement id : json.get("selectControls").getAsJsonArray()) {
                selectControls.add(id.getAsString());
            }
        }
    }

    /**
     * Returns the live list, so changes made by a caller are seen by this button.
     */
    public List<String> getSelectControls() {
        return selectControls;
    }
}
