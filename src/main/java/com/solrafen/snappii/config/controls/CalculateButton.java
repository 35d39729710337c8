/*
 * Holds the ids of the calculated fields a calculate button refreshes. The constructor reads them
 * once from the "calculatedFields" JSON array.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalculates the calculated fields listed in "calculatedFields" (control ids) when tapped.
 */
public class CalculateButton extends SnappiiButton {

    private final List<String> calculatedFieldsId = new ArrayList<>();

    public CalculateButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("calculatedFields")) {
            // Ids keep array order and duplicates. An absent key leaves the list empty, and the
            // getter returns this live list.
            for (JsonElement id : json.get("calculatedFields").getAsJsonArray()) {
                calculatedFieldsId.add(id.getAsString());
            }
        }
    }

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
