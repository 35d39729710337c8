/*
 * Extends the base table-input parsing with an optional cell layout. After the superclass reads
 * its keys, a tableCellView object supplies the cell controls, each built through
 * config.getButtonFromObj, and the cell height. Without that object, cellControls stays null and
 * cellHeight stays -1.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableInput extends AbstractTableInput {

    private List<Control> cellControls = null;
    private int cellHeight = -1;

    public TableInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);

        if (json.has("tableCellView")) {
            JsonObject cellViewJsonObject = json.get("tableCellView").getAsJsonObject();
            JsonElement cellControlsJson = cellViewJsonObject.get("cellControls");
            if (cellControlsJson != null) {
                // The list is created only when cellControls is present, so callers must handle
                // null rather than expect an empty list.
                List<JsonObject> controls = getJsonArray(cellControlsJson);
                cellControls = new ArrayList<>();
                for (JsonObject jsonControl : controls) {
                    cellControls.add(config.getButtonFromObj(jsonControl));
                }
            }
            if (cellViewJsonObject.has("cellHeight")) {
                cellHeight = cellViewJsonObject.get("cellHeight").getAsInt();
            }
        }

    }

    public List<Control> getCellControls() {
        return cellControls;
    }

    public int getCellHeight() {
        return cellHeight;
    }
}
