/*
 * Parses a table selection control from JSON on top of the advanced list settings, and offers
 * static checks that find such a control either directly or as the only child of a wrapper.
 * fromJson runs the superclass parse first, because the data mapping step switches on the control
 * type, which is set by then or changed by the Invisible check. Selection mode, submit target,
 * check box side, field mappings and several on/off flags are read next. List and title texts then
 * replace any earlier values.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableSelectionControl extends AdvancedListControl {

    public enum SelectionMode {SINGLE, MULTIPLE, DATA_MAPPING}

    private SelectionMode selectionMode;
    private List<TableSelectionDataMapping> fields;
    private int submitDataSourceId;
    private boolean allowCreateNewRows;
    private boolean selectAllOnLoad = false;
    private boolean disablePaging = false;
    private boolean isRightCheckBox;

    public static boolean isTableSelectionControl(Control control) {
        // Because && binds tighter than ||, this is true for a TableSelectionControl itself, or
        // for any control whose getControls holds exactly one child that is one.
        return control instanceof TableSelectionControl
                || control.getControls() != null &&
                    control.getControls().size() == 1 &&
                        control.getControls().get(0) instanceof TableSelectionControl;
    }

    /**
     * Casts the first child without checks, so callers should confirm the shape first, for
     * instance with isTableSelectionWrapper.
     */
    public static TableSelectionControl getTableSelectionControl(Control control) {
        return (TableSelectionControl) control.getControls().get(0);
    }

    /**
     * Applies the same shape check as isTableSelectionWrapper and returns the wrapped child, or
     * null instead of throwing.
     */
    public static TableSelectionControl getTableSelectionWrapperControl(Control control) {
        return isTableSelectionWrapper(control)
                ? (TableSelectionControl) control.getControls().get(0)
                : null;
    }

    public static boolean isTableSelectionWrapper(Control button) {
        return button != null && button.getControls() != null && button.getControls().size() == 1 && button.getControls().get(0) instanceof TableSelectionControl;
    }

    public TableSelectionControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject childJsonControl, Config config) {
        super.fromJson(childJsonControl, config);

        JsonElement tableSelectionTypeJSON = childJsonControl.get("tableSelectionType");
        // Only the exact string "Invisible" changes the type; other values keep whatever type the
        // superclass parse left.
        if (tableSelectionTypeJSON != null && "Invisible".equals(tableSelectionTypeJSON.getAsString())) {
            setControlType(ControlType.INVISIBLE);
        }

        JsonElement submitDataSourceId = childJsonControl.get("submitDataSourceId");
        if (submitDataSourceId != null) {
            // The text "_nodata_" is stored as -248 rather than parsed as an integer; any other
            // value must be numeric. Without the key, the field keeps its earlier value, which is
            // 0 on a fresh object.
            this.submitDataSourceId = "_nodata_".equals(submitDataSourceId.getAsString()) ? -248 : submitDataSourceId.getAsInt();
        }

        JsonElement tableInput = childJsonControl.get("tableInput");
        if (tableInput != null) {
            setTableInputId(tableInput.getAsString());
        }

        // The mode key is read without a presence check, so the JSON must carry it. Matching
        // ignores case, and any value other than Multiple or Single, for example "Mapping",
        // selects DATA_MAPPING.
        String mode = childJsonControl.get("mode").getAsString();
        if ("Multiple".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.MULTIPLE;
        } else if ("Single".equalsIgnoreCase(mode)) {
            selectionMode = SelectionMode.SINGLE;
        } else {
            selectionMode = SelectionMode.DATA_MAPPING;
        }

        JsonElement checkBoxPosition = childJsonControl.get("checkBoxPosition");
        if (checkBoxPosition != null) {
            isRightCheckBox = "right".equalsIgnoreCase(checkBoxPosition.getAsString());
        }

        // Mappings from both arrays go into a fresh list on each call, so a repeated parse does
        // not keep old entries.
        fields = new ArrayList<>();
        JsonArray dataMapping = childJsonControl.getAsJsonArray("dataMapping");
        if (dataMapping != null) {
            for (JsonElement jsonElement : dataMapping) {
                // Each entry is parsed in its own try block, so one malformed entry is logged and
                // skipped while the rest still load. Angle brackets are stripped from field names,
                // so "<Email>" becomes "Email".
                try {
                    TableSelectionDataMapping mapping = new TableSelectionDataMapping();
                    JsonObject mappingJson = jsonElement.getAsJsonObject();
                    mapping.setFieldId(mappingJson.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    // FRAME controls take the input side of the mapping from controlId, and all
                    // other types take it from inputField.
                    switch (getControlType()) {
                        case FRAME: {
                            JsonElement controlId = mappingJson.get("controlId");
                            if (controlId != null) {
                                mapping.setInputFieldId(controlId.getAsString().replace("<", "").replace(">", ""));
                            }
                            break;
                        }
                        default: {
                            JsonElement inputField = mappingJson.get("inputField");
                            if (inputField != null) {
                                mapping.setInputFieldId(inputField.getAsString().replace("<", "").replace(">", ""));
                            }
                        }
                    }

                    JsonElement needSubmit = mappingJson.get("needSubmit");
                    if (needSubmit != null) {
                        // Only the number 1 turns submission on; 0 or any other number leaves it
                        // off.
                        mapping.setSubmit(needSubmit.getAsInt() == 1);
                    }

                    JsonElement submitDataSourceField = mappingJson.get("submitDataSourceField");
                    if (submitDataSourceField != null) {
                        mapping.setSubmitFieldId(submitDataSourceField.getAsString().replace("<", "").replace(">", ""));
                    }

                    fields.add(mapping);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        JsonArray fieldsMapping = childJsonControl.getAsJsonArray("fieldsMapping");
        if (fieldsMapping != null) {
            for (JsonElement jsonElement : fieldsMapping) {
                try {
                    TableSelectionDataMapping mapping = new TableSelectionDataMapping();
                    JsonObject mappingJson = jsonElement.getAsJsonObject();
                    // Here both keys are required for each entry, and inputField is stored as
                    // given, with no angle-bracket stripping.
                    mapping.setFieldId(mappingJson.get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    mapping.setInputFieldId(mappingJson.get("inputField").getAsString());
                    fields.add(mapping);
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }

        // These flags are reset before reading, so a key missing from this JSON leaves its flag
        // false even after an earlier parse set it.
        allowCreateNewRows = false;
        if (childJsonControl.has("allowCreateNewRows")) {
            JsonElement allowCreateNewRows = childJsonControl.get("allowCreateNewRows");
            this.allowCreateNewRows = allowCreateNewRows.getAsInt() == 1;
            Log.d(TAG, "allowCreateNewRows: " + allowCreateNewRows.getAsInt());
        }
        selectAllOnLoad = false;
        if(childJsonControl.has("selectedByDefault")) {
            selectAllOnLoad = childJsonControl.get("selectedByDefault").getAsInt() == 1;
        }
        disablePaging = false;
        if (childJsonControl.has("showAll")) {
            disablePaging = childJsonControl.get("showAll").getAsInt() == 1;
        }
        JsonElement listTitle = childJsonControl.get("listTitle");
        // Label and title are always overwritten, with an empty string when the key is missing,
        // while the name changes only when its key is present.
        setLabel(listTitle != null
                ? listTitle.getAsString()
                : "");

        JsonElement initNavigationBarTitle = childJsonControl.get("initNavigationBarTitle");
        setTitle(initNavigationBarTitle != null
                ? initNavigationBarTitle.getAsString()
                : "");

        JsonElement name = childJsonControl.get("name");
        if (name != null) {
            setName(name.getAsString());
        }
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public int getSubmitDataSourceId() {
        return submitDataSourceId;
    }

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }

    public boolean isSelectAllOnLoad() {
        return selectAllOnLoad;
    }

    @Override
    public int getCheckboxPosition() {
        // Encodes the check box side as 1 for right, and 0 for left or unset.
        return isRightCheckBox ? 1 : 0;
    }

}
